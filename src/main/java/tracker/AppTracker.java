package tracker;

import android.content.Context;

/**
 * The app's usage tracker: it sends nothing anywhere, so init has nothing to keep.
 */
public class AppTracker {
    private static final AppTracker INSTANCE = new AppTracker();

    public static AppTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
