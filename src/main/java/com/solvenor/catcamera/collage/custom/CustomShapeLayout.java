package com.solvenor.catcamera.collage.custom;

import com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout;

/**
 * A single photo's layout: area 0 (the blurred background) fills the view, area 1 (the photo) sits
 * inside it, inset by the given fractions of the view, in the shape the radian rounds.
 */
public class CustomShapeLayout extends ShapePuzzleLayout {

    private final float insetX;
    private final float insetY;

    public CustomShapeLayout(float insetX, float insetY) {
        this.insetX = insetX;
        this.insetY = insetY;
    }

    @Override
    public void layout() {
        addArea(0f, 0f, 1f, 1f);
        addArea(insetX, insetY, 1f - insetX, 1f - insetY);
    }
}
