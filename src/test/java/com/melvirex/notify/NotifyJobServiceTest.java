package com.melvirex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import notifyutils.NotifyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vn.dravatra.background.removebg.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifyJobServiceTest {

    /** The device's media index: the recent images, as the job queries them. */
    public static class RecentImages extends ContentProvider {
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path, "Camera"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void atItsTimeTheJobPostsTheNewestPhotoThatOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The older file is no image: had the job picked it, nothing could be posted.
        File older = new File(app.getCacheDir(), "older.jpg");
        try (FileOutputStream out = new FileOutputStream(older)) {
            out.write("not an image".getBytes());
        }
        older.setLastModified(System.currentTimeMillis() - 60_000);
        File newest = new File(app.getCacheDir(), "newest.png");
        try (FileOutputStream out = new FileOutputStream(newest)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecentImages.paths = new String[]{older.getPath(), newest.getPath()};
        Robolectric.setupContentProvider(RecentImages.class, MediaStore.AUTHORITY);
        NotifyConfig.getInstance().init(app);
        NotifyConfig.getInstance().setNextNotifyTime(0);

        NotifyJobService job = Robolectric.setupService(NotifyJobService.class);
        assertTrue(job.onStartJob(null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification posted = shadowOf(manager).getNotification(0);
        assertNotNull(posted);
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("the next run is scheduled", jobs.getPendingJob(1001));
    }

    @Test
    public void beforeItsTimeTheJobPostsNothingAndEnds() {
        Application app = RuntimeEnvironment.getApplication();
        NotifyConfig.getInstance().init(app);
        NotifyConfig.getInstance().setNextNotifyTime(System.currentTimeMillis() + 60_000);

        assertEquals(false, Robolectric.setupService(NotifyJobService.class).onStartJob(null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
