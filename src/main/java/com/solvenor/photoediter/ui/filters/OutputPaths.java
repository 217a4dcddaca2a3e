package com.solvenor.photoediter.ui.filters;

import android.os.Environment;

import java.io.File;

/**
 * Where saved pictures go: the app's gallery folder, Pictures/Background_Eraser, which the
 * Creations list shows.
 */
public final class OutputPaths {
    private OutputPaths() {
    }

    /** A new .jpg path in the gallery folder, named by the time. */
    public static String newOutputPath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Background_Eraser");
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + i + ".jpg");
        }
        return file.getPath();
    }
}
