/*
 * Stand-in for the xiaopo StickerView library's Sticker (not served by Maven Central), written from
 * the app's callers: a picture that a StickerView places, moves, zooms, rotates and flips by its
 * own matrix.
 */
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public abstract class Sticker {

    /** Where StickerView.addSticker(Sticker, int) puts a sticker: flags, TOP | LEFT and so on. */
    public interface Position {
        int CENTER = 1;
        int TOP = 1 << 1;
        int BOTTOM = 1 << 2;
        int LEFT = 1 << 3;
        int RIGHT = 1 << 4;
    }

    final Matrix matrix = new Matrix();
    boolean flippedHorizontally;

    abstract int getWidth();

    abstract int getHeight();

    /** The drawable shown, or null for a sticker that draws itself (text). */
    public abstract Drawable getDrawable();

    /** Draws the content in the sticker's own space, (0, 0) to (width, height). */
    abstract void drawContent(Canvas canvas);

    void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flippedHorizontally) {
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        drawContent(canvas);
        canvas.restore();
    }

    /** The corners on the view: left-top, right-top, left-bottom, right-bottom (x, y pairs). */
    float[] corners() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    float[] center(Matrix through) {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        through.mapPoints(point);
        return point;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }
}
