package com.solvenor.photoediter.utils;

/**
 * What the crop screen opens next: 0 the cartoon filters, 1 the deep-art styles.
 */
public final class ArtMode {
    private static int mode;

    private ArtMode() {
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }
}
