package com.solvenor.catcamera.utils;

import android.content.Context;

/**
 * The camera module's start-up: the camera screens need nothing set up beforehand.
 */
public class CameraHelper {

    public static void init(Context context) {
    }
}
