/*
 * Runs the notification job service under Robolectric with a fake media store. When the stored
 * next-notify time has passed, the job posts a notification whose tap opens MainActivity and
 * leaves a job pending with the scheduler. When that time is still ahead, onStartJob returns false
 * and nothing is posted. Each test sets up NotifyConfig with the application and sets the next
 * time before starting the job, and that time decides which branch runs.
 */
package com.melvirex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import host.MediaStoreFake;
import host.Wait;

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

    @Test
    public void atItsTimeTheJobPostsTheNewestPhotoThatOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreFake.install();
        // The older file is no image: had the job picked it, nothing could be posted.
        File older = new File(MediaStoreFake.folder(), "older.jpg");
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), "not an image".getBytes());
        // The PNG is saved with the current time, and the older file's time is set afterwards to a
        // minute earlier. So which file counts as newest depends on the modified times, not on the
        // order the files were written.
        MediaStoreFake.save("newest.png", Color.RED, System.currentTimeMillis());
        older.setLastModified(System.currentTimeMillis() - 60_000);
        NotifyConfig.getInstance().init(app);
        // A next time of 0 is already in the past, so the job is due at once.
        NotifyConfig.getInstance().setNextNotifyTime(0);

        NotifyJobService job = Robolectric.setupService(NotifyJobService.class);
        // A true result from onStartJob means the work goes on after the call returns, so the
        // notification is waited for rather than checked straight away.
        assertTrue(job.onStartJob(null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> shadowOf(manager).size() > 0);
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
        // One minute ahead, so the job is not yet due.
        NotifyConfig.getInstance().setNextNotifyTime(System.currentTimeMillis() + 60_000);

        // A false result means the job is already finished and nothing is left running.
        assertEquals(false, Robolectric.setupService(NotifyJobService.class).onStartJob(null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
