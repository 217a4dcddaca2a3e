/*
 * Lets the user crop an image received as the intent's data URI, choosing a rectangle or oval
 * shape and a free or fixed aspect ratio. The crop is written to a temp file, and its URI is
 * returned as the activity result. onCreate makes the window ignore touches, binds views and
 * installs the inset listener. It creates the ratio adapter and only then runs setupViews, which
 * attaches that adapter and starts the asynchronous image load; the load-complete listener
 * restores touch input. Saving returns RESULT_OK with the file's URI, or RESULT_CANCELED on
 * failure, and back always returns RESULT_CANCELED.
 */
package com.solvenor.catcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageView;
import com.solvenor.catcamera.adapter.cropper.AspectRatio;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.utils.SaveCallback;

public class CropImageActivity extends BaseActivity
        implements View.OnClickListener, com.solvenor.catcamera.adapter.cropper.OnRatioSelectedListener {
    private static final String TAG = CropImageActivity.class.getName();
    public static final String EXTRA_CROP_FILE_PATH = "crop_file_path";

    private ImageView backButton, saveButton;
    private CropImageView cropImageView;
    private RecyclerView ratioRecycler;
    private TextView rectangleText, ovalText;
    private com.solvenor.catcamera.adapter.cropper.RatioAdapter ratioAdapter;

    /**
     * The crop is taken from the view as is; in oval mode, everything outside the ellipse is cut
     * away afterwards. With no image loaded there is no crop, and the save fails.
     */
    private void saveCroppedImage() {
        Bitmap bitmap = cropImageView.getCroppedImage();
        // Masking happens after cropping, and only when a crop exists and the oval shape is
        // active.
        if (bitmap != null && cropImageView.getCropShape() == CropImageView.CropShape.OVAL) {
            bitmap = makeOvalBitmap(bitmap);
        }

        // convert to temp file
        EditorUtils.saveBitmap(this,
                bitmap,
                EditorUtils.getTempFile(this).getAbsolutePath(),
                100,
                new SaveCallback() {

                    @Override
                    public void onSaved(Uri savedUri) {
                        Intent intent = new Intent();
                        intent.setData(savedUri);
                        // This grant gives the caller read access to the saved URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onSaveFailed() {
                        // On failure the user sees a toast, and the caller gets RESULT_CANCELED
                        // with no data.
                        Toast.makeText(CropImageActivity.this, R.string.error_cannot_save_file, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

    }

    private void setupInsets() {
        View root = findViewById(R.id.root);
        // The listener runs on each inset dispatch, so the padding follows changes to the system
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> applyInsets(root, view, windowInsets));
    }

    private void bindViews() {
        backButton = findViewById(R.id.back_icon);
        cropImageView = findViewById(R.id.crop_image_view);
        saveButton = findViewById(R.id.save_icon);
        ratioRecycler = findViewById(R.id.ratio_recycler);
        rectangleText = findViewById(R.id.rectangle_text);
        ovalText = findViewById(R.id.oval_text);
    }

    private void setupViews() {
        if (getIntent() != null) {
            Uri imageUri = getIntent().getData();
            cropImageView.setImageUriAsync(imageUri);
            cropImageView.setOnSetImageUriCompleteListener(this::onImageLoadComplete);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false);
        ratioRecycler.setLayoutManager(layoutManager);
        ratioRecycler.setAdapter(ratioAdapter);

        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rectangleText.setOnClickListener(this);
        ovalText.setOnClickListener(this);

        updateCropShape(CropImageView.CropShape.RECTANGLE);
    }

    private static WindowInsetsCompat applyInsets(View root, View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Only the bottom inset is applied, as padding on the root, so the content clears the
        // navigation bar.
        root.setPadding(0, 0, 0, insets.bottom);
        return windowInsets;
    }

    // touches stay blocked until the image has loaded
    private void onImageLoadComplete(CropImageView view, Uri uri, Exception error) {
        // Runs on success and failure alike, since the error is not checked, so touches come back
        // even when the image fails to load.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Masks the crop to the ellipse inscribed in its bounds: a 200 x 100 crop keeps an ellipse 200
     * wide and 100 high that touches all four edges, and the corners are left empty.
     */
    private Bitmap makeOvalBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap ovalBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(ovalBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The opaque white oval is drawn first to serve as the destination mask.
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        // SRC_IN keeps source pixels only where the destination is already covered, so the image
        // shows inside the oval alone.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return ovalBitmap;
    }

    private void updateCropShape(CropImageView.CropShape cropShape) {
        cropImageView.setCropShape(cropShape);
        // The selected label turns orange and the other white; any other shape leaves both colors
        // as they were.
        switch (cropShape){
            case RECTANGLE:
                rectangleText.setTextColor(ContextCompat.getColor(CropImageActivity.this, R.color.orange));
                ovalText.setTextColor(ContextCompat.getColor(CropImageActivity.this, android.R.color.white));
                break;
            case OVAL:
                ovalText.setTextColor(ContextCompat.getColor(CropImageActivity.this, R.color.orange));
                rectangleText.setTextColor(ContextCompat.getColor(CropImageActivity.this, android.R.color.white));
        }
    }

    private void setupAdapter() {
        // Must run before setupViews, which hands this adapter to the RecyclerView.
        ratioAdapter = new com.solvenor.catcamera.adapter.cropper.RatioAdapter(this);
    }

    @Override
    public void onRatioSelected(int position) {
        // Position 0 is the free-form entry; every other position fixes the crop to that adapter
        // entry's X:Y ratio.
        if (position == 0) {
            cropImageView.setFixedAspectRatio(false);
        } else {
            AspectRatio ratio = ratioAdapter.getRatio(position);
            cropImageView.setAspectRatio(ratio.getRatioX(), ratio.getRatioY());
        }

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.back_icon) {
            // Going through the dispatcher lets the callback registered in onCreate set
            // RESULT_CANCELED and finish.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (viewId == R.id.save_icon) {
            saveCroppedImage();
        } else if (viewId == R.id.oval_text) {
            updateCropShape(CropImageView.CropShape.OVAL);
        } else if (viewId == R.id.rectangle_text) {
            updateCropShape(CropImageView.CropShape.RECTANGLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);

        // Touches are blocked here and cleared only in onImageLoadComplete, so nothing can be
        // cropped or saved before the image arrives.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        BaseActivity.setLightStatusBar(this, false);
        BaseActivity.setLightNavigationBar(this, false);

        bindViews();
        setupInsets();
        setupAdapter();
        setupViews();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always cancels, even after an image has loaded.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

}
