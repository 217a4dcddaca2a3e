package com.solvenor.catcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import vn.dravatra.background.removebg.App;

/**
 * The app's small stores: flags in shared preferences, and the lists of downloadable stickers,
 * overlays, backgrounds and filters, which ship as JSON data files in assets/data.
 */
public class AppDataStore {
    private static final String PREFS = "app_data_store";
    private static final String KEY_RATED = "rated";
    private static final String KEY_RATE_STATUS = "rate_status";
    private static final String KEY_LANGUAGE_SELECTED = "language_selected";
    private static final String KEY_ONBOARDING_COMPLETED = "onboarding_completed";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRated() {
        return prefs().getBoolean(KEY_RATED, false);
    }

    public static void setRated(boolean rated) {
        prefs().edit().putBoolean(KEY_RATED, rated).apply();
    }

    /** 1 rated, 0 never ask, -1 sent feedback; 0 when unset. */
    public static int getRateStatus() {
        return prefs().getInt(KEY_RATE_STATUS, 0);
    }

    public static void setRateStatus(int status) {
        prefs().edit().putInt(KEY_RATE_STATUS, status).apply();
    }

    public static boolean isLanguageSelected() {
        return prefs().getBoolean(KEY_LANGUAGE_SELECTED, false);
    }

    public static void setLanguageSelected(boolean selected) {
        prefs().edit().putBoolean(KEY_LANGUAGE_SELECTED, selected).apply();
    }

    public static boolean isOnboardingCompleted() {
        return prefs().getBoolean(KEY_ONBOARDING_COMPLETED, false);
    }

    public static void setOnboardingCompleted(boolean completed) {
        prefs().edit().putBoolean(KEY_ONBOARDING_COMPLETED, completed).apply();
    }

    public static boolean hasStickerCategories() {
        return getStickerCategoriesJson() != null;
    }

    /** A JSON list of StickerCategory. */
    public static String getStickerCategoriesJson() {
        return readData("stickers.json");
    }

    public static boolean hasOverlays() {
        return getOverlaysJson() != null;
    }

    /** A JSON list of Overlay. */
    public static String getOverlaysJson() {
        return readData("overlays.json");
    }

    /** A JSON list of Background. */
    public static String getBackgroundsJson() {
        return readData("backgrounds.json");
    }

    /** A JSON list of FilterItem. */
    public static String getFiltersJson() {
        return readData("filters.json");
    }

    /** A JSON list of Frame. */
    public static String getFramesJson() {
        return readData("frames.json");
    }

    /** The data file's text, or null when the app has none. */
    private static String readData(String name) {
        try (InputStream in = App.getContext().getAssets().open("data/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }
}
