package com.solvenor.catcamera.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device offers the editors: read once at start (whether it has a camera).
 */
public class Feature {
    private static final Feature INSTANCE = new Feature();
    private boolean hasCamera;

    public static Feature getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
