package com.solvenor.catcamera.commom;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base of the editor screens: system bar styling, error toasts, the finish transition and the
 * analytics log line.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    public static void setLightStatusBar(Activity activity, boolean light) {
        controller(activity).setAppearanceLightStatusBars(light);
    }

    public static void setLightNavigationBar(Activity activity, boolean light) {
        controller(activity).setAppearanceLightNavigationBars(light);
    }

    /** Dark or light icons on both system bars. */
    public static void applySystemBarStyle(Activity activity, boolean light) {
        setLightStatusBar(activity, light);
        setLightNavigationBar(activity, light);
    }

    /** Lays the content out behind transparent system bars; the screen pads itself by the insets. */
    public static void setFullScreenMode(Activity activity, boolean light) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        applySystemBarStyle(activity, light);
    }

    private static WindowInsetsControllerCompat controller(Activity activity) {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    /** No analytics service here: the event goes to the log. */
    public void logAnalyticsEvent(String event, String screen, String category) {
        Log.d(TAG, category + "/" + screen + ": " + event);
    }

    public void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void applyFinishTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
