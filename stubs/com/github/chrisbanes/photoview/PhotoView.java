/*
 * Stand-in for chrisbanes' PhotoView (not served by Maven Central), written from the app's
 * callers: an ImageView that fits its picture in and lets two fingers zoom it (between the minimum
 * and maximum scale) and one finger move it; setDispatch(false) stops it taking touches.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public interface OnScaleChangedListener {
        /** scaleFactor: this step's change of scale, about (focusX, focusY). */
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    private final Matrix baseMatrix = new Matrix(), zoomMatrix = new Matrix(), shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minimumScale = 1f, maximumScale = 3f, lastX, lastY;
    private boolean dispatch = true;
    private OnScaleChangedListener onScaleChangedListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(minimumScale, Math.min(maximumScale, scale * detector.getScaleFactor())) / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                update();
                if (onScaleChangedListener != null) {
                    onScaleChangedListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener onScaleChangedListener) {
        this.onScaleChangedListener = onScaleChangedListener;
    }

    /**
     * Neither scale setter checks that the minimum stays below the maximum, whereas the library
     * throws IllegalArgumentException on such settings.
     */
    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /** Zooms to scale (kept between the minimum and maximum) about the view's centre. */
    public void setScale(float scale) {
        // An out-of-range scale is clamped here; the library's setScale throws
        // IllegalArgumentException instead.
        scale = Math.max(minimumScale, Math.min(maximumScale, scale));
        zoomMatrix.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        update();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Whether touches zoom and move the picture. */
    public void setDispatch(boolean dispatch) {
        this.dispatch = dispatch;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (shown != null) { // null while ImageView's constructor runs
            update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    private void update() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        shown.set(baseMatrix);
        shown.postConcat(zoomMatrix);
        setImageMatrix(shown);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dispatch) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // A one-finger drag moves the picture only when zoomed past 1, by any amount, with no
        // bound keeping it over the view as the library does.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()
                && getScale() > 1f) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            update();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
