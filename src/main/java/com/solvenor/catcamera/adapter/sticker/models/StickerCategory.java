package com.solvenor.catcamera.adapter.sticker.models;

import android.graphics.drawable.Drawable;

import java.util.List;

/** A named group of stickers, read with Gson from the sticker data file. */
public class StickerCategory {
    private String name;
    private List<StickerIcon> list;
    private transient Drawable drawable;

    public StickerCategory(String name, List<StickerIcon> list) {
        this.name = name;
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
