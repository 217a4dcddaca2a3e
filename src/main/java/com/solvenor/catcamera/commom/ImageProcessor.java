package com.solvenor.catcamera.commom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen size, filter-preview thumbnails and the editor's flip and rotate steps.
 */
public class ImageProcessor {
    private static final int THUMBNAIL_SIZE = 200;
    private static ImageProcessor instance;
    private final Context context;

    private ImageProcessor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new ImageProcessor(context);
        }
        return instance;
    }

    /** A new Point each call: callers scale it in place. */
    public Point getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Scaled so that its longer side is THUMBNAIL_SIZE. */
    public Bitmap createThumbnail(Bitmap source) {
        float scale = (float) THUMBNAIL_SIZE / Math.max(source.getWidth(), source.getHeight());
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /** Adds a mirror step to the matrix and returns the source drawn through the whole matrix. */
    public Bitmap flip(Bitmap source, boolean vertical, Matrix matrix) {
        matrix.postScale(vertical ? 1 : -1, vertical ? -1 : 1);
        return transform(source, matrix);
    }

    /** Adds a quarter turn clockwise to the matrix and returns the source drawn through it. */
    public Bitmap rotate(Bitmap source, Matrix matrix) {
        matrix.postRotate(90);
        return transform(source, matrix);
    }

    private static Bitmap transform(Bitmap source, Matrix matrix) {
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
