package com.solvenor.catcamera.commom;

public final class EditorConstants {
    /** CGE config for a downloaded lookup-table filter; the renderer loads the named file. */
    public static final String FILTER_PREFIX = "@adjust lut ";

    private EditorConstants() {
    }
}
