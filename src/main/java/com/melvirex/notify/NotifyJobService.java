/*
 * Runs as a scheduled job that posts a notification showing the newest image the media store lists
 * as modified in the last two days, when the scheduler reports notifications enabled and due.
 * onStartJob initializes the shared NotifyConfig, then either stops at once or starts a worker
 * thread. That thread queries MediaStore, sorts the files by on-disk modification time, blocks on
 * a Glide bitmap load and posts a custom-view notification, then ends the job with jobFinished.
 * Whether or not it notifies, onStartJob asks NotifyScheduler to reschedule on Android O and
 * newer.
 */
package com.melvirex.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;

import notifyutils.NotifyConfig;
import notifyutils.NotifyScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NotifyJobService extends JobService {
    private final static String TAG = NotifyJobService.class.getSimpleName();
    private final static String CHANNEL_ID = "remove_bg";

    @Override
    public boolean onStartJob(JobParameters params) {
        NotifyConfig.getInstance().init(getApplicationContext());
        // When disabled, the job still reschedules and returns false, so the system treats it as
        // already finished.
        if (!NotifyScheduler.isEnabled(getApplicationContext())) {
            reschedule();
            return false;
        }
        boolean timeToNotify = NotifyScheduler.isTimeToNotify();
        if (timeToNotify) {
            notifyNewestImageInBackground(params);
        }
        reschedule();
        // True keeps the job running until the worker thread calls jobFinished; false ends it on
        // return, and in that case no thread was started.
        return timeToNotify;
    }

    private void notifyNewestImageInBackground(JobParameters params) {
        // The media query and the blocking bitmap load run off the main thread; notifyNewestImage
        // ends the job with jobFinished.
        new Thread(() -> notifyNewestImage(params)).start();
    }

    // newest first
    private static int compareByModified(File file1, File file2) {
        // Arguments are swapped to sort newest first: files at 1000 and 2000 give
        // Long.compare(2000, 1000) = 1, so the 1000 one sorts after. A missing file reports 0 and
        // sorts last.
        return Long.compare(file2.lastModified(), file1.lastModified());
    }

    private void notifyNewestImage(JobParameters params) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // DATE_MODIFIED is in seconds, so the milliseconds are divided by 1000 before subtracting
        // 172800 seconds, that is 2 * 24 * 60 * 60.
        long twoDaysAgoInSeconds = System.currentTimeMillis() / 1000 - (2 * 24 * 60 * 60);
        String[] selectionArgs = new String[]{
                String.valueOf(twoDaysAgoInSeconds)
        };
        Cursor cursor = getContentResolver().query(uri,
                projection,
                MediaStore.Images.Media.DATE_MODIFIED + " > ?",
                selectionArgs,
                null
        );
        if (cursor != null) {
            List<File> files = new ArrayList<>();
            int fileNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor, moveToFirst leaves it past the end, so the loop body never runs
            // and files stays empty.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                String fileName = cursor.getString(fileNameIndex);
                files.add(new File(fileName));
                cursor.moveToNext();
            }
            cursor.close();

            if(files.size()>0) {
                Collections.sort(files, (x1, x2) -> compareByModified(x1,x2));
                showNotification(files.get(0).getAbsolutePath());
            }
        }
        // Reached whether or not an image was found; false asks the system not to retry this run.
        jobFinished(params, false);
    }

    private void showNotification(String path) {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "remove background notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder pushNotificationBuilder;
        try {
            String className = "vn.dravatra.background.removebg.MainActivity";
            // The tap target is resolved by class name at run time; if it is not found, the
            // ClassNotFoundException catch skips the whole notification.
            Class<?> pushClass = Class.forName(className);
            Intent myIntent = new Intent(getApplicationContext(), pushClass);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                    0, myIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_image);
                // submit().get() blocks until the bitmap is decoded, which is why this runs on the
                // worker thread; an interrupt or load failure lands in the catches and posts
                // nothing.
                Bitmap bitmap = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(path)
                        .submit().get();
                remoteView.setImageViewBitmap(R.id.notification_image, bitmap);
                pushNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setCustomContentView(remoteView)
                        .setContentIntent(pi)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                Notification pushNotification = pushNotificationBuilder.build();
                // A fixed id of 0 means each new notification replaces the previous one.
                mNotifyManager.notify(0, pushNotification);
            } catch(InterruptedException e){
                e.printStackTrace();
            } catch(ExecutionException e){
                e.printStackTrace();
            } catch(ClassNotFoundException e){
                e.printStackTrace();
            }
    }

    private void reschedule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyScheduler.reschedule(getApplicationContext());
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not retried when the system stops it early.
        return false;
    }
}
