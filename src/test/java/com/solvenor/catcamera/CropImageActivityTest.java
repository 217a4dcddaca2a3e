package com.solvenor.catcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import host.FileProviderRoots;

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
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
                new Intent(app, CropImageActivity.class).setData(Uri.fromFile(photo))).setup().get();
        // the image loads off the main thread; touches are let through once it is in
        for (int i = 0; i < 250 && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void saveReturnsAnOvalCropOfTheChosenRatio() throws Exception {
        CropImageActivity activity = open();
        RecyclerView strip = activity.findViewById(R.id.ratio_recycler);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick(); // 1:1
        activity.findViewById(R.id.oval_text).performClick();
        activity.findViewById(R.id.save_icon).performClick();

        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Uri uri = result.getResultIntent().getData();
        Bitmap crop = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        assertEquals(crop.getWidth(), crop.getHeight());
        assertEquals(0, Color.alpha(crop.getPixel(0, 0)));
        assertEquals(Color.BLUE, crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
    }

    @Test
    public void backCancels() throws Exception {
        CropImageActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
