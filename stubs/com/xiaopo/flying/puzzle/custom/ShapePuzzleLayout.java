/*
 * Stand-in for the xiaopo PuzzleView library's custom-shape layout (not served by Maven Central;
 * the app's build named it only by an obfuscated name), written from the app's callers: the
 * single-photo layout. Area 0 fills the view (a background piece); each further area is cut in a
 * shape whose corners round with the radian (0 square .. 1 round) and which the puzzle view rings
 * with a border one shape padding wide.
 */
package com.xiaopo.flying.puzzle.custom;

import android.graphics.Path;
import android.graphics.RectF;

import com.xiaopo.flying.puzzle.PuzzleLayout;

public class ShapePuzzleLayout extends PuzzleLayout {

    private float shapePadding;
    private float radian;

    /** Area 0 the whole view, area 1 the middle. */
    @Override
    public void layout() {
        addArea(0f, 0f, 1f, 1f);
        addArea(0.12f, 0.12f, 0.88f, 0.88f);
    }

    public void setShapePadding(float shapePadding) {
        this.shapePadding = shapePadding;
    }

    public float getShapePadding() {
        return shapePadding;
    }

    public void setRadian(float radian) {
        this.radian = radian;
    }

    @Override
    protected Path getAreaPath(int index, RectF rect, float padding, float radius) {
        Path path = new Path();
        if (index == 0) {
            path.addRect(rect, Path.Direction.CW);
        } else {
            float corner = radian * Math.min(rect.width(), rect.height()) / 2;
            path.addRoundRect(rect, corner, corner, Path.Direction.CW);
        }
        return path;
    }
}
