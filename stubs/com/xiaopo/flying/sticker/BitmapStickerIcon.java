/*
 * Stand-in for the xiaopo StickerView library's BitmapStickerIcon (not served by Maven Central),
 * written from the app's callers: a drawable shown at one corner of the selected sticker, with the
 * event that a touch on it runs.
 */
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class BitmapStickerIcon {

    final Drawable drawable;
    /** 0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom. */
    final int gravity;
    StickerIconEvent iconEvent;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }
}
