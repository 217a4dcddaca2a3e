/*
 * Runs PasteActivity through a whole paste under Robolectric. First it picks a background photo
 * through the album picker, then a cut-out through the cut-out list, then it saves and checks the
 * encoded image. Each picker's answer goes back with ShadowActivity.receiveResult on the very
 * intent the activity started, so each click must come before getNextStartedActivityForResult
 * reads that intent. The photo is a 200 by 100 green picture and the cut-out a 50 by 50 red one,
 * so the saved image should keep a 2:1 shape, red in the middle and green at its corner.
 */
package vn.dravatra.background.removebg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.example.samplestickerapp.stickermaker.erase.erase.albums.ListCutOutActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.Photos;
import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import cutewallpapersstudio.auto.background.eraser.R;

/**
 * Native graphics make bitmaps really drawn, encoded and decoded, so getPixel below reads the
 * colours the activity painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasteActivityTest {

    @Test
    public void pastesACutOutOnAPhotoAndSharesTheSavedImage() throws Exception {
        PasteActivity activity = Robolectric.setupActivity(PasteActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        ImageView background = activity.findViewById(R.id.paste_background);

        activity.findViewById(R.id.paste_photo).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AlbumSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The album picker's answer is a list of Image under the "images" extra; this one holds a
        // single 200 by 100 picture given only green.
        ArrayList<Image> photo = new ArrayList<>(List.of(new Image(0, "", Photos.write(Photos.cached("photo.png"), 200, 100, Color.GREEN, Color.GREEN), false)));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", photo));
        Wait.until(() -> background.getDrawable() != null); // the photo loads off the main thread

        activity.findViewById(R.id.paste_cutout).performClick();
        Intent list = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ListCutOutActivity.class.getName(), list.getComponent().getClassName());
        // Unlike the album picker, the cut-out list answers with the picture as the result's data,
        // here a 50 by 50 red one.
        shadow.receiveResult(list, Activity.RESULT_OK, new Intent().setData(Photos.write(Photos.cached("cutout.png"), 50, 50, Color.RED, Color.RED)));

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The stream is registered before the save click, and the buffer is read right after
        // performClick returns, so the save has to have written the gallery image by then.
        shadowOf(activity.getContentResolver()).registerOutputStream(Photos.galleryImage(1), gallery);
        activity.findViewById(R.id.paste_save).performClick();

        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // Width over height must be 2.0 within 0.05, which the 200 by 100 photo gives: 400 by 200
        // or 200 by 100 both pass, so the saved size is not fixed, only the photo's shape.
        assertEquals(2.0, saved.getWidth() / (double) saved.getHeight(), 0.05);
        // The centre must be the red cut-out and pixel (3, 3) the green photo; the limits 200 and
        // 60 leave room for scaling and encoding drift.
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        int corner = saved.getPixel(3, 3);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60);
        assertTrue(Color.green(corner) > 200 && Color.red(corner) < 60);
        Photos.assertSharesGalleryImage(1);
    }
}
