package com.solvenor.catcamera.utils;

import android.content.Context;

/**
 * What the device offers the editors, set up at start: none of them asks about it.
 */
public class Feature {
    private static final Feature INSTANCE = new Feature();

    public static Feature getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
