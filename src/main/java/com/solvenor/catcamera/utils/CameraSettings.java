package com.solvenor.catcamera.utils;

import com.solvenor.photoediter.ui.filters.FilterCache;

/**
 * The camera screens' settings of the last session: reset when the main screen opens.
 */
public class CameraSettings {
    public static void reset() {
        FilterCache.clear();
    }
}
