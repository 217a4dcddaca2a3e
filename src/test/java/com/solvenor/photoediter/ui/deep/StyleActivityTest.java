/*
 * Builds a 64x64 gradient PNG in the cache and opens StyleActivity on its file URI. Once the image
 * has loaded, the test taps the second style and checks that a sampled pixel changed after the
 * latest dialog closes. It then taps preview and checks that one image was saved to
 * Pictures/Background_Eraser at the styled width, with the activity still open and a dialog
 * showing.
 */
package com.solvenor.photoediter.ui.deep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.photoediter.views.PictureView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import base.photo.app.R;
import base.photo.app.util.ProcessingTimePrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleActivityTest {

    @Test
    public void styleTapChangesThePictureAndPreviewSavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the value is in place when the screen starts.
        ProcessingTimePrefs.setProcessingTime(100);
        File input = new File(app.getCacheDir(), "crop.png");
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // Red grows with x and green with y in steps of 4, while blue stays 0x80. At (40,
                // 20) that gives red 160 and green 80. x and y stop at 63, so no channel passes
                // 252 or spills into the next byte.
                photo.setPixel(x, y, 0xFF000000 | (x * 4) << 16 | (y * 4) << 8 | 0x80);
            }
        }
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StyleActivity activity = Robolectric.buildActivity(StyleActivity.class,
                new Intent().setData(Uri.fromFile(input))).setup().get();
        // imageLoaded is a private field read by reflection. Wait keeps running the main looper
        // until it turns true, since loading may finish after setup() returns.
        Wait.until(() -> ReflectionHelpers.getField(activity, "imageLoaded"));
        PictureView pictureView = activity.findViewById(R.id.picture_view);
        // The colour before any style, kept to compare with the pixel after the tap.
        int before = pictureView.getFinalBitmap().getPixel(40, 20);

        RecyclerView styles = activity.findViewById(R.id.rv_styles);
        // The adapter is expected to hold 23 styles; child 1 is the view of the second item, which
        // setup() has already laid out.
        assertEquals(23, styles.getAdapter().getItemCount());
        styles.getChildAt(1).performClick();
        // Applying a style shows a dialog, so the picture is read only after the latest dialog
        // stops showing.
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        Bitmap styled = pictureView.getFinalBitmap();
        assertNotEquals(before, styled.getPixel(40, 20));

        activity.findViewById(R.id.fab_preview).performClick();
        // Runs the work that the preview tap posted to the main looper, including the save, before
        // the folder is listed.
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Background_Eraser").listFiles();
        // Exactly one file must be there, so a second save fails this check. If the folder was
        // never made, listFiles() returns null and reading its length throws instead.
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        // Only the width is compared; the saved pixels are not checked.
        assertEquals(styled.getWidth(), file.getWidth());
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
