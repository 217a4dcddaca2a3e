package notifyutils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.melvirex.notify.NotifyJobService;

/**
 * Schedules NotifyJobService once a day and tells it whether its notification is due.
 */
public class NotifyScheduler {
    private static final int JOB_ID = 1001;
    private static final long INTERVAL_MS = 24 * 60 * 60 * 1000L;

    public static boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isTimeToNotify() {
        return System.currentTimeMillis() >= NotifyConfig.getInstance().getNextNotifyTime();
    }

    /** Schedules the job at start, unless a run is already pending. */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler.getPendingJob(JOB_ID) == null) {
            reschedule(context);
        }
    }

    /** Sets the next notification a day from now and schedules the job for then. */
    public static void reschedule(Context context) {
        NotifyConfig config = NotifyConfig.getInstance();
        config.init(context);
        config.setNextNotifyTime(System.currentTimeMillis() + INTERVAL_MS);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NotifyJobService.class))
                .setMinimumLatency(INTERVAL_MS)
                .setPersisted(false)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }
}
