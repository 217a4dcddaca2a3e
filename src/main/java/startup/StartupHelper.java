package startup;

import android.content.Context;

import notifyutils.NotifyScheduler;

/**
 * Start-up work that the splash runs once: schedules the notification job.
 */
public class StartupHelper {

    public static void init(Context context) {
        NotifyScheduler.schedule(context.getApplicationContext());
    }
}
