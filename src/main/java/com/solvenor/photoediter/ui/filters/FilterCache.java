package com.solvenor.photoediter.ui.filters;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * The filtered pictures of the picture being edited, by list position, so a second tap on a
 * filter needs no new run. Cleared for a new picture, or to free the memory.
 */
public final class FilterCache {
    private static final SparseArray<Bitmap> CACHE = new SparseArray<>();

    private FilterCache() {
    }

    static Bitmap get(int position) {
        return CACHE.get(position);
    }

    static void put(int position, Bitmap bitmap) {
        CACHE.put(position, bitmap);
    }

    public static void clear() {
        CACHE.clear();
    }
}
