/*
 * Stand-in for the xiaopo StickerView library's StickerIconEvent (not served by Maven Central),
 * written from the app's callers: what a touch on a sticker's corner icon does.
 */
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {

    void onActionDown(StickerView stickerView, MotionEvent event);

    /** Called on a tap as well as at the end of a drag that began on the icon. */
    void onActionUp(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);
}
