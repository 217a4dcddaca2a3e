package com.solvenor.catcamera.frame;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.ShareActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesActivityTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** The colour of the first frame of the data file. */
    private static final int RED_FRAME = Color.rgb(229, 57, 53);
    private final Application app = RuntimeEnvironment.getApplication();

    public static Uri galleryImage(int n) {
        return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + n);
    }

    /** A picked photo whose left half is one colour and right half another. */
    public static Image photo(int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, 100, 200, paint);
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Image(0, file.getName(), Uri.fromFile(file), false);
    }

    /** Saves through the menu and returns the image that landed in the gallery as its n-th image. */
    public static Bitmap save(Activity activity, int n) {
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(n - 1);
        shadowOf(activity.getContentResolver()).registerOutputStream(galleryImage(n), gallery);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
    }

    public static void assertColorAt(int expected, Bitmap image, float fx, float fy) {
        int actual = image.getPixel((int) (fx * image.getWidth()), (int) (fy * image.getHeight()));
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%08X is not #%08X", actual, expected), distance < 60);
    }

    private static void click(Activity activity, Object tag) {
        activity.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChosenFrameShowsInTheSavedImageAndItsTransparencyChangesIt() throws Exception {
        shadowOf(app).grantPermissions(READ, WRITE);
        FramesActivity activity = Robolectric.setupActivity(FramesActivity.class);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", new ArrayList<>(List.of(photo(Color.GREEN, Color.BLUE)))));
        ImageView shown = activity.findViewById(R.id.img_photo);
        for (int i = 0; i < 250 && shown.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(activity, ToolType.TOOLS_TYPE);
        click(activity, R.string.detail_flip_horizontal);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, ToolType.PHOTO_FRAME_TYPE);
        ((RecyclerView) activity.findViewById(R.id.rv_frame_list)).findViewHolderForAdapterPosition(0).itemView.performClick();

        Bitmap saved = save(activity, 1);
        assertColorAt(RED_FRAME, saved, 0.03f, 0.5f);
        assertColorAt(Color.BLUE, saved, 0.25f, 0.5f);
        assertColorAt(Color.GREEN, saved, 0.75f, 0.5f);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(galleryImage(1).toString(), share.getStringExtra("image_path"));

        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(100);
        assertColorAt(Color.BLUE, save(activity, 2), 0.03f, 0.5f);
    }

    @Test
    public void readAndWritePermissionsReachPickingAndSavingWhenGranted() {
        FramesActivity activity = Robolectric.setupActivity(FramesActivity.class);
        ShadowActivity.PermissionsRequest read = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{READ}, read.requestedPermissions);
        activity.onRequestPermissionsResult(read.requestCode, read.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onRequestPermissionsResult(read.requestCode, read.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(AlbumSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        ShadowActivity.PermissionsRequest write = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{READ, WRITE}, write.requestedPermissions);
        shadowOf(app.getContentResolver()).registerOutputStream(galleryImage(1), new ByteArrayOutputStream());
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
        activity.onRequestPermissionsResult(write.requestCode, write.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(ShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
