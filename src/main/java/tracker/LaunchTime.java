/*
 * Stores the first launch time in private preferences reached through App's context, and reads it
 * back.
 */
package tracker;

import android.content.Context;
import android.content.SharedPreferences;

import vn.dravatra.background.removebg.App;

/**
 * The time of the app's first launch (later launches keep it).
 */
public class LaunchTime {
    private static final String PREFS = "launch_time";
    private static final String KEY_FIRST = "first_launch";

    public static void save(long time) {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_FIRST)) {
            prefs.edit().putLong(KEY_FIRST, time).apply();
        }
    }

    public static long getFirstLaunch() {
        // Before any save this returns the current time. A caller that adds a duration to it
        // therefore gets the whole duration left; for example, DiscountUtils sees a full 24 hours.
        return prefs().getLong(KEY_FIRST, System.currentTimeMillis());
    }

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
