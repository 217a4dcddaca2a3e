package com.solvenor.catcamera.frame.models;

import com.solvenor.catcamera.utils.EditorUtils;

/** A background image on the content server, read with Gson from the background data file. */
public class Background {
    private String thumb;
    private String full;

    public String getThumb() {
        return EditorUtils.getContentUrl(thumb);
    }

    /** The path on the content server, and under the app's files once downloaded. */
    public String getFull() {
        return full;
    }
}
