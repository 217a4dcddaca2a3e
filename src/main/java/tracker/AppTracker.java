package tracker;

import android.content.Context;

/**
 * The app's usage tracker: it sends nothing anywhere; init keeps the application context.
 */
public class AppTracker {
    private static final AppTracker INSTANCE = new AppTracker();
    private Context context;

    public static AppTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
