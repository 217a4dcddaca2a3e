package com.solvenor.catcamera.frame.models;

import com.solvenor.catcamera.utils.EditorUtils;

/** An overlay image on the content server, read with Gson from the overlay data file. */
public class Overlay {
    private String name;
    private String thumb;
    private String full;

    public String getName() {
        return name;
    }

    public String getThumb() {
        return EditorUtils.getContentUrl(thumb);
    }

    /** The path on the content server, and under the app's files once downloaded. */
    public String getFull() {
        return full;
    }
}
