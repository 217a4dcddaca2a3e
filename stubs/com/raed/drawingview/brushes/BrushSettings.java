/*
 * Stand-in for raed's DrawingView brush settings (not served by Maven Central), written from the
 * app's callers: the colour, the selected brush, and each brush's own size (0 thinnest .. 2).
 */
package com.raed.drawingview.brushes;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class BrushSettings {

    private static final float DEFAULT_SIZE = 0.5f;

    private final Map<Integer, Float> sizes = new HashMap<>();
    private int color = Color.BLACK;
    private int selectedBrush;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelectedBrush(int selectedBrush) {
        this.selectedBrush = selectedBrush;
    }

    public float getSelectedBrushSize() {
        Float size = sizes.get(selectedBrush);
        return size == null ? DEFAULT_SIZE : size;
    }

    public void setSelectedBrushSize(float size) {
        sizes.put(selectedBrush, size);
    }
}
