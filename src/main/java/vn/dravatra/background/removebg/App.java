package vn.dravatra.background.removebg;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: gives the static stores (AppDataStore, preferences) their context.
 */
public class App extends Application {
    private static App instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
