package com.solvenor.catcamera.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solvenor.catcamera.adapter.sticker.models.StickerCategory;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import vn.dravatra.background.removebg.App;

/** What the app ships in its assets: the fonts, and the two sticker categories that need no download. */
public class AssetUtils {

    private static final String ASSET_STICKERS = "stickers/basic";
    private static final String NEW_STICKERS = "stickers/new";

    /** The file names (with their extension) under assets/fonts/, or null if they can't be read. */
    public static String[] getFontFiles() {
        try {
            List<String> fonts = new ArrayList<>();
            for (String name : App.getContext().getAssets().list("fonts")) {
                if (name.contains(".")) {
                    fonts.add(name);
                }
            }
            return fonts.toArray(new String[0]);
        } catch (IOException e) {
            return null;
        }
    }

    /** The stickers that come with the app, or null if there are none. */
    public static StickerCategory loadAssetStickers(Context context) {
        return loadCategory(context, ASSET_STICKERS);
    }

    /** The newest stickers, shipped in the app too, or null if there are none. */
    public static StickerCategory loadNewStickers(Context context) {
        return loadCategory(context, NEW_STICKERS);
    }

    /** A category of every image in the asset folder; its tab shows the first one. */
    private static StickerCategory loadCategory(Context context, String folder) {
        List<StickerIcon> icons = new ArrayList<>();
        try {
            for (String name : context.getAssets().list(folder)) {
                String path = folder + "/" + name;
                icons.add(new StickerIcon("file:///android_asset/" + path, path, true));
            }
        } catch (IOException e) {
            return null;
        }
        if (icons.isEmpty()) {
            return null;
        }
        StickerCategory category = new StickerCategory(icons);
        try (InputStream in = context.getAssets().open(icons.get(0).getFull())) {
            category.setDrawable(Drawable.createFromStream(in, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return category;
    }
}
