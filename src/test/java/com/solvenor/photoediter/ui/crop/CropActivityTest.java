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
import android.os.Looper;

import com.canhub.cropper.CropImageView;
import com.solvenor.photoediter.ui.deep.StyleActivity;
import com.solvenor.photoediter.ui.filters.ImageFiltersActivity;
import com.solvenor.photoediter.utils.ArtMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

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
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Class<?>[] screens = {ImageFiltersActivity.class, StyleActivity.class};
        for (int mode = 0; mode < 2; mode++) {
            ArtMode.setMode(mode);
            CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                    new Intent().setData(Uri.fromFile(picked))).setup().get();
            CropImageView cropView = activity.findViewById(R.id.crop_image_view);
            for (int i = 0; i < 500 && cropView.getCroppedImage() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            activity.findViewById(R.id.btn_crop).performClick();

            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[mode].getName(), next.getComponent().getClassName());
            Bitmap cropped = BitmapFactory.decodeStream(new FileInputStream(next.getData().getPath()));
            int middle = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
            assertTrue(Color.green(middle) > 240 && Color.red(middle) < 16);
            if (mode == 1) {
                assertEquals("the style model takes a square", cropped.getWidth(), cropped.getHeight());
            }
            assertTrue(activity.isFinishing());
        }
    }
}
