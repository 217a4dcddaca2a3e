package com.solvenor.photoediter.ui.deep;

/**
 * One entry of the style list: its name, thumbnail and the model's style index.
 */
public class StyleItem {
    private final String name;
    private final int drawableRes;
    private int styleIndex;

    public StyleItem(String name, int drawableRes) {
        this.name = name;
        this.drawableRes = drawableRes;
    }

    public String getName() {
        return name;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getStyleIndex() {
        return styleIndex;
    }

    public void setStyleIndex(int styleIndex) {
        this.styleIndex = styleIndex;
    }
}
