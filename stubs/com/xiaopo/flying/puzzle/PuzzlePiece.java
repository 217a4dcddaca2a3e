/*
 * Stand-in for the xiaopo PuzzleView library's PuzzlePiece (not served by Maven Central), written
 * from the app's callers: one photo of a collage, the file it came from, and how it sits in its
 * area (it fills the area, then is zoomed, turned, mirrored and moved).
 */
package com.xiaopo.flying.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class PuzzlePiece {

    Bitmap bitmap;
    String path;
    float zoom = 1f, rotation, dx, dy;
    boolean flipHorizontally, flipVertically;

    PuzzlePiece(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    void reset() {
        zoom = 1f;
        rotation = dx = dy = 0;
        flipHorizontally = flipVertically = false;
    }

    void draw(Canvas canvas, RectF area, Paint paint) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float width = bitmap.getWidth(), height = bitmap.getHeight();
        boolean turned = Math.round(rotation / 90f) % 2 != 0;
        float fill = zoom * Math.max(area.width() / (turned ? height : width), area.height() / (turned ? width : height));
        Matrix matrix = new Matrix();
        matrix.setTranslate(-width / 2, -height / 2);
        matrix.postScale(fill, fill);
        matrix.postRotate(rotation);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        matrix.postTranslate(area.centerX() + dx, area.centerY() + dy);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
