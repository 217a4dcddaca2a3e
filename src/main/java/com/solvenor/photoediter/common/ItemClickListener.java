/*
 * Reports a tapped item's view, its position and a sticker flag.
 */
package com.solvenor.photoediter.common;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View itemView, int pos, boolean isSticker);
}
