/*
 * Exercises the frames screen under Robolectric. One test picks a two-colour photo, flips it, adds
 * the first frame and saves twice, checking pixel colours at set fractions of each saved image.
 * The other walks the storage-permission flow that leads to picking and to saving. Picking goes
 * through an album selector started for result, and the test feeds that result back by hand. Tool
 * buttons are found by view tag, either a ToolType or a string resource id, and the main looper is
 * drained after each click so posted UI work runs before the next step.
 */
package com.solvenor.catcamera.frame;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static host.Photos.assertColorAt;
import static host.Photos.assertSharesGalleryImage;
import static host.Photos.galleryImage;
import static host.Photos.picked;
import static host.Photos.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.ShareActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesActivityTest {
    /**
     * Permission names as the activity requests them; the second test checks their order in each
     * request.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** The colour of the first frame of the data file. */
    private static final int RED_FRAME = Color.rgb(229, 57, 53);
    /**
     * The Robolectric application, used to grant permissions and to read the activities it records
     * as started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the view carrying the tag anywhere under the content view and clicks it, then drains
     * the main looper so handlers the click posted have run. A tag that no view carries ends in a
     * NullPointerException.
     */
    private static void click(Activity activity, Object tag) {
        activity.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChosenFrameShowsInTheSavedImageAndItsTransparencyChangesIt() throws Exception {
        // Granted up front so setup goes straight to the picker without a permission request.
        shadowOf(app).grantPermissions(READ, WRITE);
        FramesActivity activity = Robolectric.setupActivity(FramesActivity.class);
        // Setup already launched the picker for result; this takes that intent so the fed-back
        // result matches it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", new ArrayList<>(List.of(picked(Color.GREEN, Color.BLUE)))));
        ImageView shown = activity.findViewById(R.id.img_photo);
        Wait.until(() -> shown.getDrawable() != null);
        // Opens the tools panel and flips the photo, then backs out of the panel so the frame tool
        // can be reached.
        click(activity, ToolType.TOOLS_TYPE);
        click(activity, R.string.detail_flip_horizontal);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, ToolType.PHOTO_FRAME_TYPE);
        ((RecyclerView) activity.findViewById(R.id.rv_frame_list)).findViewHolderForAdapterPosition(0).itemView.performClick();

        // Save number 1; the later save passes 2, and assertSharesGalleryImage(1) checks the share
        // for this first one.
        Bitmap saved = save(activity, 1);
        // The frame shows at the left edge: 3% across and halfway down falls inside its border,
        // while 25% and 75% fall on the flipped photo.
        assertColorAt(RED_FRAME, saved, 0.03f, 0.5f);
        assertColorAt(Color.BLUE, saved, 0.25f, 0.5f);
        assertColorAt(Color.GREEN, saved, 0.75f, 0.5f);
        assertSharesGalleryImage(1);
        // Only the prefix is checked, so whatever follows it may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "));

        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(100);
        // At full seek-bar progress the photo's blue shows where the red border was, so the bar
        // changes how see-through the frame is.
        assertColorAt(Color.BLUE, save(activity, 2), 0.03f, 0.5f);
    }

    @Test
    public void readAndWritePermissionsReachPickingAndSavingWhenGranted() {
        // With no permissions granted, setup asks for READ alone.
        FramesActivity activity = Robolectric.setupActivity(FramesActivity.class);
        ShadowActivity.PermissionsRequest read = shadowOf(activity).getLastRequestedPermission();
        // Takes any launch made during setup so the checks below see only what the permission
        // results start.
        shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{READ}, read.requestedPermissions);
        // A denial must not open the picker.
        activity.onRequestPermissionsResult(read.requestCode, read.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A grant opens the album selector.
        activity.onRequestPermissionsResult(read.requestCode, read.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(AlbumSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cleared so the picker launch isn't mistaken for the share screen checked later.
        shadowOf(app).clearNextStartedActivities();

        // Saving asks again, now for READ and WRITE in that order.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        ShadowActivity.PermissionsRequest write = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{READ, WRITE}, write.requestedPermissions);
        // Gives the content resolver a stream for gallery image 1 so the save has somewhere to
        // write once permission is granted.
        shadowOf(app.getContentResolver()).registerOutputStream(galleryImage(1), new ByteArrayOutputStream());
        activity.onRequestPermissionsResult(write.requestCode, write.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // With both permissions granted the save completes and the share screen opens.
        assertEquals(ShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
