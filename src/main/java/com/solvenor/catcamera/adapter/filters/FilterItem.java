package com.solvenor.catcamera.adapter.filters;

import android.text.TextUtils;

import com.solvenor.catcamera.commom.EditorConstants;
import com.solvenor.catcamera.utils.EditorUtils;

/**
 * A filter from the filter data file: a CGE config, or (nameBitmap set) a lookup-table image on
 * the content server that is downloaded into the app's files under that name.
 */
public class FilterItem {
    private String config;
    private String nameBitmap;
    private String thumbnail;

    public String getNameBitmap() {
        return nameBitmap;
    }

    public String getConfig() {
        return config;
    }

    /** The CGE config that renders the filter: its own, or a lookup in its downloaded table. */
    public String getCgeConfig() {
        return TextUtils.isEmpty(nameBitmap) ? config : EditorConstants.FILTER_PREFIX + nameBitmap;
    }

    public String getThumbnail() {
        return EditorUtils.getContentUrl(thumbnail);
    }
}
