/*
 * Stores one long, the last measured style-transfer time, in a private preferences file reached
 * through the application context. Reading before any write gives 0.
 */
package base.photo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import vn.dravatra.background.removebg.App;

/**
 * The last measured style-transfer time in milliseconds (0 until one was stored).
 */
public final class ProcessingTimePrefs {
    private static final String KEY = "processing_time";

    private ProcessingTimePrefs() {
    }

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("processing_time_prefs", Context.MODE_PRIVATE);
    }

    public static long getProcessingTime() {
        return prefs().getLong(KEY, 0);
    }

    public static void setProcessingTime(long millis) {
        // apply() writes to disk in the background, but a read right after still sees the new
        // value from memory.
        prefs().edit().putLong(KEY, millis).apply();
    }
}
