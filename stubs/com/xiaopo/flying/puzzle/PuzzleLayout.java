/*
 * Stand-in for the xiaopo PuzzleView library's PuzzleLayout (not served by Maven Central), written
 * from the app's callers: a collage layout, i.e. its areas in piece order, each given as fractions
 * (0..1) of the puzzle view by a subclass's layout().
 */
package com.xiaopo.flying.puzzle;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class PuzzleLayout {

    private final List<RectF> areas = new ArrayList<>();

    /** Adds the areas, in piece order, through addArea. */
    public abstract void layout();

    /** An area from (left, top) to (right, bottom), as fractions of the view's width and height. */
    protected void addArea(float left, float top, float right, float bottom) {
        areas.add(new RectF(left, top, right, bottom));
    }

    public int getAreaCount() {
        return areas().size();
    }

    /** Lays the areas out again, after a setting that layout() reads has changed. */
    public void relayout() {
        areas.clear();
        layout();
    }

    List<RectF> areas() {
        if (areas.isEmpty()) {
            layout();
        }
        return areas;
    }

    /**
     * The outline of area index within its rect on the view: inset by the padding (half of it
     * where the area meets another, so every gap is one padding wide), corners rounded by radius.
     */
    protected Path getAreaPath(int index, RectF rect, float padding, float radius) {
        RectF area = areas().get(index);
        RectF inset = new RectF(rect.left + (area.left <= 0 ? padding : padding / 2),
                rect.top + (area.top <= 0 ? padding : padding / 2),
                rect.right - (area.right >= 1 ? padding : padding / 2),
                rect.bottom - (area.bottom >= 1 ? padding : padding / 2));
        Path path = new Path();
        path.addRoundRect(inset, radius, radius, Path.Direction.CW);
        return path;
    }
}
