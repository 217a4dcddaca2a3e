package com.solvenor.photoediter.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the processed picture over the original, fitted to the view. Opacity (from the slider or a
 * horizontal drag) says how much of the processed picture shows; the overlay mode says how the two
 * are combined: 0 normal, 1 multiply, 2 screen.
 */
public class PictureView extends View {
    private static final PorterDuff.Mode[] MODES = {
            PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN};

    public interface OnOpacityChangeListener {
        void onOpacityChanged(float opacity);
    }

    private Bitmap originalBitmap;
    private Bitmap processedBitmap;
    private float opacity = 1f;
    private int overlayMode;
    private OnOpacityChangeListener opacityChangeListener;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginalBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        invalidate();
    }

    public void setProcessedBitmap(Bitmap bitmap) {
        processedBitmap = bitmap;
        invalidate();
    }

    public void setOpacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
        invalidate();
    }

    /**
     * A horizontal drag by distanceX pixels (positive to the left) fades the processed picture out
     * by that share of the view's width; a drag to the right brings it back.
     */
    public void setDistanceX(float distanceX) {
        setOpacity(opacity - distanceX / Math.max(1, getWidth()));
        if (opacityChangeListener != null) {
            opacityChangeListener.onOpacityChanged(opacity);
        }
    }

    public void setOverlayMode(int mode) {
        overlayMode = mode;
        invalidate();
    }

    public void setOpacityChangeListener(OnOpacityChangeListener listener) {
        opacityChangeListener = listener;
    }

    /** The picture as shown, at the original's size. */
    public Bitmap getFinalBitmap() {
        Bitmap result = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        compose(new Canvas(result));
        return result;
    }

    private void compose(Canvas canvas) {
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        if (processedBitmap != null) {
            paint.setAlpha(Math.round(opacity * 255));
            paint.setXfermode(new PorterDuffXfermode(MODES[overlayMode]));
            canvas.drawBitmap(processedBitmap, 0, 0, paint);
            paint.setXfermode(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (originalBitmap == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        matrix.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.save();
        canvas.concat(matrix);
        canvas.saveLayer(bounds, null);
        compose(canvas);
        canvas.restore();
        canvas.restore();
    }
}
