package com.solvenor.catcamera.adapter.sticker.models;

import android.graphics.drawable.Drawable;

import java.util.List;

/** A group of stickers, read with Gson from the sticker data file. */
public class StickerCategory {
    private List<StickerIcon> list;
    private transient Drawable drawable;

    public StickerCategory(List<StickerIcon> list) {
        this.list = list;
    }

    public List<StickerIcon> getList() {
        return list;
    }

    /** The category's tab icon. */
    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
