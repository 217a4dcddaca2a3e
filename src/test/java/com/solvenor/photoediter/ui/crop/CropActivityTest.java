/*
 * Checks that cropping forwards to the screen chosen by the art mode: mode 0 opens the filters
 * screen and mode 1 the style screen, each given the cropped file as its data. The same green 300
 * by 200 photo is cropped under both modes, and the style screen must receive a square image.
 */
package com.solvenor.photoediter.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.canhub.cropper.CropImageView;
import com.solvenor.photoediter.ui.deep.StyleActivity;
import com.solvenor.photoediter.ui.filters.ImageFiltersActivity;
import com.solvenor.photoediter.utils.ArtMode;

import java.io.FileInputStream;

import host.Photos;
import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import base.photo.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    @Test
    public void cropOpensTheScreenOfTheArtModeWithTheCroppedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 300 wide and 200 tall, so a square result in mode 1 can't come from the photo left
        // uncropped.
        Uri picked = Photos.write(Photos.cached("picked.png"), 300, 200, Color.GREEN, Color.GREEN);
        // Indexed by mode: the screen expected for each art mode.
        Class<?>[] screens = {ImageFiltersActivity.class, StyleActivity.class};
        for (int mode = 0; mode < 2; mode++) {
            // Each pass sets the mode and then builds a fresh crop activity on the same photo.
            ArtMode.setMode(mode);
            CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                    new Intent().setData(picked)).setup().get();
            CropImageView cropView = activity.findViewById(R.id.crop_image_view);
            // Waits until the crop view can produce a crop, meaning the photo has loaded.
            Wait.until(() -> cropView.getCroppedImage() != null);
            activity.findViewById(R.id.btn_crop).performClick();

            // Taken from the application, where Robolectric records starts made by any activity.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[mode].getName(), next.getComponent().getClassName());
            // The data uri's path is read straight from disk.
            Bitmap cropped = BitmapFactory.decodeStream(new FileInputStream(next.getData().getPath()));
            int middle = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
            // The centre must stay green: green above 240 and red below 16 leave some slack around
            // pure green.
            assertTrue(Color.green(middle) > 240 && Color.red(middle) < 16);
            if (mode == 1) {
                assertEquals("the style model takes a square", cropped.getWidth(), cropped.getHeight());
            }
            // Cropping also finishes the crop screen.
            assertTrue(activity.isFinishing());
        }
    }
}
