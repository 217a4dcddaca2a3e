package com.solvenor.photoediter.ui.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.canhub.cropper.CropImageView;
import com.solvenor.photoediter.common.BaseActivity;
import com.solvenor.photoediter.ui.deep.StyleActivity;
import com.solvenor.photoediter.ui.filters.ImageFiltersActivity;
import com.solvenor.photoediter.utils.ArtMode;

import java.io.File;
import java.io.InputStream;

import base.photo.app.R;
import base.photo.app.util.BitmapFileUtils;

/**
 * Crops the picked picture (data uri) and opens, by ArtMode, the deep-art styles (1; a square crop,
 * as the style model takes) or the cartoon filters (0) with the cropped file.
 */
public class CropActivity extends BaseActivity {
    /** The largest side of the cropped picture, the style model's input size. */
    private static final int MAX_SIZE = 960;
    /** The largest side the picked picture is decoded at. */
    private static final int MAX_DECODE_SIZE = 2048;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropImageView = findViewById(R.id.crop_image_view);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(ArtMode.getMode() == 1);
        Uri uri = getIntent().getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            cropImageView.setImageBitmap(BitmapFileUtils.decodeBitmap(this, uri, MAX_DECODE_SIZE), new ExifInterface(in));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.btn_crop).setOnClickListener(this::onCropClick);
    }

    private void onCropClick(View v) {
        Bitmap cropped = cropImageView.getCroppedImage(MAX_SIZE, MAX_SIZE, CropImageView.RequestSizeOptions.RESIZE_INSIDE);
        if (cropped == null) {
            return;
        }
        File file = new File(getCacheDir(), "crop.jpg");
        try {
            BitmapFileUtils.saveBitmap(file.getPath(), cropped);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ArtMode.getMode() == 1 ? StyleActivity.class : ImageFiltersActivity.class);
        intent.setData(Uri.fromFile(file));
        startActivity(intent);
        finish();
    }
}
