/*
 * A fixed list of fifteen hex colour strings, returned as one shared list.
 */
package com.solvenor.catcamera.utils;

import java.util.Arrays;
import java.util.List;

/** The editors' colour swatches, as strings Color.parseColor reads. */
public class ColorPalette {

    private static final List<String> COLORS = Arrays.asList(
            "#FFFFFF", "#000000", "#9E9E9E", "#F44336", "#E91E63", "#9C27B0", "#3F51B5",
            "#2196F3", "#00BCD4", "#009688", "#4CAF50", "#CDDC39", "#FFEB3B", "#FF9800", "#795548");

    /**
     * Arrays.asList is fixed-size: callers share it, and add or remove throws.
     */
    public static List<String> getColors() {
        return COLORS;
    }
}
