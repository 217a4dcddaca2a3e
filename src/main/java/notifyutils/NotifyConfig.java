/*
 * Keeps the next notification due time as a single long in a private preferences file, through one
 * shared instance that needs init before any read or write.
 */
package notifyutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The notification job's stored state: when the next notification is due.
 */
public class NotifyConfig {
    private static final String PREFS = "notify_config";
    private static final String KEY_NEXT_TIME = "next_notify_time";
    private static final NotifyConfig INSTANCE = new NotifyConfig();

    private SharedPreferences prefs;

    public static NotifyConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public long getNextNotifyTime() {
        // With nothing stored this returns 0, so NotifyScheduler.isTimeToNotify reports the
        // notification as due.
        return prefs.getLong(KEY_NEXT_TIME, 0L);
    }

    public void setNextNotifyTime(long time) {
        prefs.edit().putLong(KEY_NEXT_TIME, time).apply();
    }
}
