/*
 * Drives the camera-filters screen under Robolectric. A filter is chosen, and capture hands off to
 * an external camera intent. The test plays that camera by writing a photo to the given output
 * uri. The result must be saved filtered into the fake media store and then opened in the preview
 * screen. The gallery button then opens the list of saved images once read permission is granted.
 */
package com.solvenor.photoediter.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import host.FileProviderRoots;
import host.MediaStoreFake;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import base.photo.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFiltersActivityTest {

    /**
     * Runs before every test so file-provider state from an earlier test can't carry over.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    @Test
    public void photoIsSavedFilteredAndOpensInThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before setup so the activity's saves land in the fake store's folder.
        MediaStoreFake.install();
        CameraFiltersActivity activity = Robolectric.buildActivity(CameraFiltersActivity.class).setup().get();
        RecyclerView filters = activity.findViewById(R.id.rv_filters);
        // Picks the filter at position 1 so the saved photo must differ from what the camera
        // wrote.
        filters.getChildAt(1).performClick();

        activity.findViewById(R.id.btn_capture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Capture starts the system image-capture action for result and takes no picture itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its photo to the output it was given.
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        // The output uri comes from the intent's EXTRA_OUTPUT, so the activity's prepared location
        // receives the JPEG.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The result carries no data; the activity has to read the photo back from the output uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        File[] saved = MediaStoreFake.folder().listFiles();
        // Exactly one file: the filtered result.
        assertEquals(1, saved.length);
        Bitmap filtered = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(80, filtered.getWidth());
        // Sums the per-channel differences at the centre. With a source of (200, 60, 40), an
        // output of (170, 60, 9) differs by 30 + 0 + 31 = 61 and passes.
        int before = photo.getPixel(40, 30), after = filtered.getPixel(40, 30);
        assertTrue("not filtered", Math.abs(Color.red(before) - Color.red(after)) + Math.abs(Color.green(before) - Color.green(after))
                + Math.abs(Color.blue(before) - Color.blue(after)) > 60);
        // After saving, the activity opens the preview and marks it as coming from the camera.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("from_camera", preview.getStringExtra("from_key"));

        // Granted so the gallery button goes straight to the list.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        activity.findViewById(R.id.btn_gallery).performClick();
        assertEquals(ListImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
