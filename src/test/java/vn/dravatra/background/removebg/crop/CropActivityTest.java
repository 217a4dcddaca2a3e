/*
 * Opens CropActivity on a 400 by 300 blue JPEG passed as the intent's data. It waits for the crop
 * view to hold a crop, presses Next to reach the eraser and drags one stroke across its middle,
 * then saves. The check is that the activity finishes with RESULT_OK and a result Uri whose image
 * is transparent along the stroke and opaque blue above and below it. It also checks that
 * PastePhotoHelper then lists exactly one .png cut-out. The second test only checks that Back
 * cancels.
 */
package vn.dravatra.background.removebg.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.canhub.cropper.CropImageView;
import com.solvenor.pastephoto.utils.PastePhotoHelper;

import java.io.File;
import java.io.InputStream;
import java.util.List;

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

import cutewallpapersstudio.auto.background.eraser.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /**
     * Runs before each test, ahead of any activity being built.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    private static CropActivity open() throws Exception {
        Uri photo = Photos.write(Photos.cached("photo.jpg"), 400, 300, Color.BLUE, Color.BLUE);
        // An explicit Intent makes the photo the activity's getIntent().getData(); setup() takes
        // it through create, start and resume before the test touches it.
        return Robolectric.buildActivity(CropActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).setData(photo)).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the eraser view's dispatchTouchEvent, with down time and
        // event time both now and no meta state, so no window or activity routing is involved.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void erasingAcrossTheCropAndSavingGivesATransparentCutOut() throws Exception {
        CropActivity activity = open();
        View eraseView = activity.findViewById(R.id.eraser_image);
        // the image loads off the main thread; Next takes the crop once it is in
        CropImageView cropView = activity.findViewById(R.id.eraser_crop_view);
        Wait.until(() -> cropView.getCroppedImage() != null);
        activity.findViewById(R.id.eraser_next).performClick();
        // Idling the main looper runs what Next posted, so the visibility and the size read below
        // reflect the eraser step.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, eraseView.getVisibility());
        // The stroke is one line at half height: down at x 0, a single move to the right edge, up
        // there. It should clear the middle row end to end and leave the top and bottom rows.
        float y = eraseView.getHeight() / 2f;
        touch(eraseView, MotionEvent.ACTION_DOWN, 0, y);
        touch(eraseView, MotionEvent.ACTION_MOVE, eraseView.getWidth(), y);
        touch(eraseView, MotionEvent.ACTION_UP, eraseView.getWidth(), y);
        activity.findViewById(R.id.eraser_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap cutOut;
        try (InputStream in = activity.getContentResolver().openInputStream(shadowOf(activity).getResultIntent().getData())) {
            cutOut = BitmapFactory.decodeStream(in);
        }
        List<File> saved = PastePhotoHelper.getCutOuts(activity);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().endsWith(".png"));
        int w = cutOut.getWidth(), h = cutOut.getHeight();
        // For example at (1, h/2), the stroke's left end, and at (w/2, h/2) alpha must be 0, while
        // (w/2, 1) and (w/2, h - 2), one pixel inside the top and bottom edges, stay opaque, so
        // the brush must be narrower than the image's height.
        assertEquals(0, Color.alpha(cutOut.getPixel(1, h / 2)));
        assertEquals(0, Color.alpha(cutOut.getPixel(w / 2, h / 2)));
        assertKept(cutOut.getPixel(w / 2, 1));
        assertKept(cutOut.getPixel(w / 2, h - 2));
    }

    /** The photo's opaque blue (as its JPEG gives it back). */
    private static void assertKept(int pixel) {
        // Alpha must be exactly 255 here, so any soft edge of the stroke reaching the top or
        // bottom row fails.
        assertEquals(255, Color.alpha(pixel));
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 15 && Color.green(pixel) < 15);
    }

    @Test
    public void backCancels() throws Exception {
        CropActivity activity = open();
        // Back is pressed without waiting for the image to load, so cancelling must not depend on
        // it.
        activity.findViewById(R.id.eraser_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
