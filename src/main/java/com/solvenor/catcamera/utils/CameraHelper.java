package com.solvenor.catcamera.utils;

import android.content.Context;

/**
 * The camera module's start-up: keeps the application context for the camera screens.
 */
public class CameraHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
