/*
 * Drives the effect screen under Robolectric with native graphics. It opens the screen on a
 * solid-colour photo and taps a filter whose lookup table comes from a local content server. It
 * waits until the table file exists and the preview has changed, then taps apply and checks the
 * result intent and the saved pixels. The content server runs only for the test and is stopped in
 * a finally block. File-provider roots are forgotten before each test so no state from an earlier
 * test carries over.
 */
package com.solvenor.catcamera.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;

import java.io.File;

import contentserver.ContentServer;
import host.Content;
import host.FileProviderRoots;
import host.Photos;
import host.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectActivityTest {
    /**
     * One RGB colour painted over the whole test photo, so a pixel equal to it means the preview
     * still shows the unfiltered image.
     */
    private static final int PHOTO = Color.rgb(90, 140, 200);

    /**
     * Runs before every test so file-provider state set by an earlier test can't carry into this
     * one.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    /**
     * Reads the pixel at (10, 10) from the bitmap the preview draws; the cast throws if the
     * preview holds anything but a BitmapDrawable. On a solid-colour photo any pixel stands for
     * the whole image.
     */
    private static int shown(ImageView preview) {
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10);
    }

    @Test
    public void aFilterStillToDownloadIsDownloadedWhenTappedAndApplied() throws Exception {
        // Writes a 100 by 100 photo built from PHOTO into the cache and hands its uri to the
        // screen as the intent's data.
        Uri photo = Photos.write(Photos.cached("effect.png"), 100, 100, PHOTO, PHOTO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class).setData(photo);
        // Started before the activity so the filter download has a server to reach; the finally
        // below stops it even when an assertion fails.
        ContentServer server = Content.serve();
        try {
            EffectActivity activity = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
            ImageView preview = activity.findViewById(R.id.img_preview);
            RecyclerView list = activity.findViewById(R.id.rv_filters);
            // Waits for both the loaded photo and the item at position 3, since the click below
            // would throw on a null view holder.
            Wait.until(() -> preview.getDrawable() != null && list.findViewHolderForAdapterPosition(3) != null);
            assertEquals(PHOTO, shown(preview));

            // "Warm", a lookup table on the content server
            list.findViewHolderForAdapterPosition(3).itemView.performClick();
            // The name the downloaded table is expected to have in the app's files directory.
            File table = new File(activity.getFilesDir(), "lut_warm.png");
            // Both must hold, a non-empty table on disk and a preview pixel that is no longer
            // PHOTO, so the download and the re-render have both finished.
            Wait.until(() -> table.length() > 0 && shown(preview) != PHOTO);
            // Decoding the file shows it is a readable image and not just some bytes.
            assertTrue(BitmapFactory.decodeFile(table.getPath()).getWidth() > 0);

            activity.findViewById(R.id.btn_apply).performClick();
            // Apply sets the activity result; its extras carry a config naming the downloaded
            // table and a uri to the filtered image.
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("@adjust lut lut_warm.png", result.getStringExtra("config_key"));
            Bitmap applied = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(result.getParcelableExtra("uri_key")));
            // The stored image must differ from the source colour, so the filter is in the saved
            // pixels and not only in the preview.
            assertNotEquals(PHOTO, applied.getPixel(10, 10));
        } finally {
            server.stop();
        }
    }
}
