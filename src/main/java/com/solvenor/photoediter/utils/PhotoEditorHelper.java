package com.solvenor.photoediter.utils;

import android.content.Context;

import com.solvenor.catcamera.utils.EditorUtils;

/**
 * The editors' start-up: removes the temporary files an earlier session left.
 */
public class PhotoEditorHelper {
    private static final PhotoEditorHelper INSTANCE = new PhotoEditorHelper();

    public static PhotoEditorHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        EditorUtils.deleteTempFiles(context);
    }
}
