package com.solvenor.catcamera.utils;

import android.net.Uri;

/** Result of an EditorUtils save: the saved image's Uri, or the failure. */
public interface SaveCallback {
    void onSaved(Uri uri);

    void onSaveFailed();
}
