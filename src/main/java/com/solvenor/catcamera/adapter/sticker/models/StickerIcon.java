package com.solvenor.catcamera.adapter.sticker.models;

import com.solvenor.catcamera.utils.EditorUtils;

/**
 * One sticker: an asset path (fromAssets) or a file on the content server, downloaded into the
 * app's files under the same relative path.
 */
public class StickerIcon {
    private String thumb;
    private String full;
    private boolean fromAssets;

    public StickerIcon(String thumb, String full, boolean fromAssets) {
        this.thumb = thumb;
        this.full = full;
        this.fromAssets = fromAssets;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    /** The asset path, or the path on the content server. */
    public String getFull() {
        return full;
    }

    /** A loadable address of the thumbnail. */
    public String getThumb() {
        return EditorUtils.getContentUrl(thumb);
    }
}
