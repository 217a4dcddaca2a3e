package vn.dravatra.background.removebg.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.utils.SaveCallback;
import com.solvenor.pastephoto.utils.PastePhotoHelper;

import java.io.File;

import cutewallpapersstudio.auto.background.eraser.R;

/**
 * The background eraser. The picked image (the intent's data) is first cropped to the subject;
 * Next shows the crop, on which a brush of the chosen size clears what it passes over. Save
 * writes the cut-out as a PNG with a transparent background into the cut-out folder and returns
 * RESULT_OK with its Uri as data. Back returns RESULT_CANCELED.
 */
public class CropActivity extends AppCompatActivity {
    private CropImageView cropImageView;
    private ImageView eraseView;
    private SeekBar brushSize;
    private Bitmap cutOut;
    private Canvas eraseCanvas;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] lastPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eraser_activity_crop);
        cropImageView = findViewById(R.id.eraser_crop_view);
        eraseView = findViewById(R.id.eraser_image);
        brushSize = findViewById(R.id.eraser_brush_size);

        cropImageView.setImageUriAsync(getIntent().getData());
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);

        findViewById(R.id.eraser_back).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        findViewById(R.id.eraser_next).setOnClickListener(v -> startErasing());
        findViewById(R.id.eraser_save).setOnClickListener(v -> saveCutOut());
        eraseView.setOnTouchListener(this::erase);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Takes the crop (once the image has loaded) into a bitmap that the brush can clear. */
    private void startErasing() {
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) {
            return;
        }
        cutOut = cropped.copy(Bitmap.Config.ARGB_8888, true);
        // a photo (JPEG) decodes as opaque; the cleared pixels must stay transparent in the PNG
        cutOut.setHasAlpha(true);
        // shown at its pixel size, so the image matrix maps a touch onto the bitmap's pixels
        cutOut.setDensity(Bitmap.DENSITY_NONE);
        eraseCanvas = new Canvas(cutOut);
        eraseView.setImageBitmap(cutOut);
        setStep(false);
    }

    private void setStep(boolean cropping) {
        int crop = cropping ? View.VISIBLE : View.GONE;
        int erase = cropping ? View.GONE : View.VISIBLE;
        cropImageView.setVisibility(crop);
        findViewById(R.id.eraser_next).setVisibility(crop);
        eraseView.setVisibility(erase);
        findViewById(R.id.eraser_brush_bar).setVisibility(erase);
        findViewById(R.id.eraser_save).setVisibility(erase);
    }

    /** Clears a line from the last touched point to this one, as wide as the brush on screen. */
    private boolean erase(View view, MotionEvent event) {
        Matrix toBitmap = new Matrix();
        eraseView.getImageMatrix().invert(toBitmap);
        float[] point = {event.getX() - eraseView.getPaddingLeft(), event.getY() - eraseView.getPaddingTop()};
        toBitmap.mapPoints(point);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || lastPoint == null) {
            lastPoint = point;
        }
        float brushWidth = Math.max(4, brushSize.getProgress()) * getResources().getDisplayMetrics().density;
        eraser.setStrokeWidth(toBitmap.mapRadius(brushWidth));
        eraseCanvas.drawLine(lastPoint[0], lastPoint[1], point[0], point[1], eraser);
        lastPoint = point;
        eraseView.invalidate();
        return true;
    }

    private void saveCutOut() {
        File file = new File(PastePhotoHelper.getCutOutFolder(this), "cutout_" + System.currentTimeMillis() + ".png");
        EditorUtils.saveBitmap(this, cutOut, file.getPath(), 100, new SaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }

            @Override
            public void onSaveFailed() {
                Toast.makeText(CropActivity.this, R.string.error_cannot_save_file, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
