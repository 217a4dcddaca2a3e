/*
 * Stand-in for the wysaid CGE library's ImageGLSurfaceView (a GL surface, not served by Maven
 * Central and not runnable on a JVM), written from the app's callers: a plain view that shows its
 * image through the filter (CGEImageHandler). Its "surface" is ready when the view is attached:
 * the surface-created callback is then posted, as the GL view would call it.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.wysaid.nativePort.CGEImageHandler;

public class ImageGLSurfaceView extends View {

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    public interface QueryResultBitmapCallback {
        void get(Bitmap bmp);
    }

    public enum DisplayMode { DISPLAY_SCALE_TO_FILL, DISPLAY_ASPECT_FILL, DISPLAY_ASPECT_FIT }

    private final CGEImageHandler imageHandler = new CGEImageHandler();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private DisplayMode displayMode = DisplayMode.DISPLAY_SCALE_TO_FILL;
    private OnSurfaceCreatedCallback surfaceCreatedCallback;

    public ImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CGEImageHandler getImageHandler() {
        return imageHandler;
    }

    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        surfaceCreatedCallback = callback;
        if (callback != null && isAttachedToWindow()) {
            post(callback::surfaceCreated);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        OnSurfaceCreatedCallback callback = surfaceCreatedCallback;
        if (callback != null) {
            post(callback::surfaceCreated);
        }
    }

    /** May be called from any thread, as the methods below. */
    public void setImageBitmap(Bitmap bitmap) {
        imageHandler.setImageBitmap(bitmap);
        postInvalidate();
    }

    public void setFilterWithConfig(String config) {
        imageHandler.setFilterWithConfig(config);
        postInvalidate();
    }

    public void setFilterIntensity(float intensity) {
        imageHandler.setFilterIntensity(intensity);
        postInvalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        postInvalidate();
    }

    /** Hands the filtered image (null while there is none) to the callback, on this thread. */
    public void getResultBitmap(QueryResultBitmapCallback callback) {
        callback.get(imageHandler.getResultBitmap());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = imageHandler.getResultBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scaleX = getWidth() / (float) bitmap.getWidth(), scaleY = getHeight() / (float) bitmap.getHeight();
        if (displayMode == DisplayMode.DISPLAY_ASPECT_FIT) {
            scaleX = scaleY = Math.min(scaleX, scaleY);
        } else if (displayMode == DisplayMode.DISPLAY_ASPECT_FILL) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scaleX) / 2, (getHeight() - bitmap.getHeight() * scaleY) / 2);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
