/*
 * Makes left-right or top-bottom mirrored copies of a bitmap by scaling one axis by -1.
 */
package com.solvenor.catcamera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Mirrored copies of bitmaps. */
public class BitmapUtils {

    public static Bitmap flipHorizontal(Bitmap source) {
        return flip(source, -1, 1);
    }

    public static Bitmap flipVertical(Bitmap source) {
        return flip(source, 1, -1);
    }

    private static Bitmap flip(Bitmap source, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        // createBitmap shifts the mirrored result back into place, so the copy keeps the source's
        // size.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
