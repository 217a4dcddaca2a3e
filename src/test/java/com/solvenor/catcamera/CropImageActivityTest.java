/*
 * Drives the crop screen under Robolectric, opened on a photo Uri. Picking the 1:1 ratio and the
 * oval shape and then saving returns RESULT_OK with a square image: its corner is transparent and
 * its centre keeps the photo's colour. Saving a photo that failed to load finishes with
 * RESULT_CANCELED, and back cancels as well. The open helper waits until FLAG_NOT_TOUCHABLE is
 * cleared from the window, so no click happens before the image is shown.
 */
package com.solvenor.catcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;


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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    private static CropImageActivity open() throws Exception {
        // The 400x300 photo is a single blue throughout, so any point inside the oval should read
        // blue; only the cut-away corners can differ.
        return open(Photos.write(Photos.cached("photo.png"), 400, 300, Color.BLUE, Color.BLUE));
    }

    private static CropImageActivity open(Uri photo) throws Exception {
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(photo)).setup().get();
        // the image loads off the main thread; touches are let through once it is in
        Wait.until(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        return activity;
    }

    @Test
    public void saveReturnsAnOvalCropOfTheChosenRatio() throws Exception {
        CropImageActivity activity = open();
        RecyclerView strip = activity.findViewById(R.id.ratio_recycler);
        // Position 1 of the ratio strip is the 1:1 ratio; the oval shape is picked next.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick(); // 1:1
        activity.findViewById(R.id.oval_text).performClick();
        activity.findViewById(R.id.save_icon).performClick();

        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Uri uri = result.getResultIntent().getData();
        Bitmap crop = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        // Equal width and height show that the 1:1 ratio reached the saved file, not just the
        // preview.
        assertEquals(crop.getWidth(), crop.getHeight());
        // Pixel (0,0) lies outside the oval, so an alpha of 0 shows the corners were cut away
        // rather than filled.
        assertEquals(0, Color.alpha(crop.getPixel(0, 0)));
        assertEquals(Color.BLUE, crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
    }

    @Test
    public void aPhotoThatDidNotLoadIsNotSaved() throws Exception {
        // This cached file is never written, so the photo cannot load, and save then finishes the
        // screen as cancelled.
        CropImageActivity activity = open(Uri.fromFile(Photos.cached("missing.png")));
        activity.findViewById(R.id.save_icon).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancels() throws Exception {
        CropImageActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
