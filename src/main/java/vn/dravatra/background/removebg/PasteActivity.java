/*
 * Lets the user lay decoded cut-out bitmaps over a picked photo and save the result. Two result
 * launchers are registered while the activity object is built. The photo result is loaded by Glide
 * into the background ImageView. The cut-out result, which can only be requested once a photo is
 * shown, is decoded from a file and added to the StickerView as a drawable sticker. Saving
 * deselects the current sticker and then hands the StickerView to EditorUtils.saveAndShare.
 */
package vn.dravatra.background.removebg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.example.samplestickerapp.stickermaker.erase.erase.albums.ListCutOutActivity;
import com.solvenor.catcamera.utils.EditorUtils;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.util.ArrayList;
import java.util.Arrays;

import cutewallpapersstudio.auto.background.eraser.R;

/**
 * Pastes saved cut-outs onto a photo. Photo picks the background (album picker), Cut-out picks a
 * saved cut-out (the cut-out list), which is then moved, zoomed and turned over the photo. Save
 * puts the photo with its cut-outs into the gallery and opens the share screen with it.
 */
public class PasteActivity extends AppCompatActivity {
    private StickerView stickerView;
    private ImageView backgroundView;

    /**
     * Registered as field initializers, before onCreate, because the Activity Result API refuses
     * registration once the activity has started.
     */
    private final ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPhotoPicked);
    private final ActivityResultLauncher<Intent> cutOutLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onCutOutPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paste_activity);
        stickerView = findViewById(R.id.paste_sticker_view);
        backgroundView = findViewById(R.id.paste_background);

        // The sticker view gets these two icons: the close icon's DeleteIconEvent removes a
        // sticker, and the scale icon's ZoomIconEvent resizes it by dragging.
        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                com.xiaopo.flying.sticker.R.drawable.sticker_ic_close_white_18dp), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                com.xiaopo.flying.sticker.R.drawable.sticker_ic_scale_white_18dp), 3);
        zoomIcon.setIconEvent(new ZoomIconEvent());
        stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon));

        findViewById(R.id.paste_back).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Type 1 makes the album picker return a single image on the first tap inside the album,
        // as its test checks.
        findViewById(R.id.paste_photo).setOnClickListener(v ->
                photoLauncher.launch(new Intent(this, AlbumSelectActivity.class).putExtra("type", 1)));
        findViewById(R.id.paste_cutout).setOnClickListener(v -> pickCutOut());
        findViewById(R.id.paste_save).setOnClickListener(v -> save());
    }

    private void onPhotoPicked(ActivityResult result) {
        // Guards against a result without data before reading the images extra.
        ArrayList<Image> images = result.getData() == null ? null
                : result.getData().getParcelableArrayListExtra("images");
        if (result.getResultCode() == RESULT_OK && images != null && !images.isEmpty()) {
            // Only the first picked image is used, and once it is shown the hint goes away.
            Glide.with(this).load(images.get(0).uri).into(backgroundView);
            findViewById(R.id.paste_hint).setVisibility(View.GONE);
        }
    }

    /** The cut-out is placed over the photo, so the photo comes first. */
    private void pickCutOut() {
        // An ImageView with no drawable means no photo has been shown yet.
        if (backgroundView.getDrawable() == null) {
            Toast.makeText(this, R.string.paste_pick_photo_first, Toast.LENGTH_SHORT).show();
        } else {
            cutOutLauncher.launch(new Intent(this, ListCutOutActivity.class));
        }
    }

    private void onCutOutPicked(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        // The returned Uri's path is read as a file path; if it does not decode, no sticker is
        // added.
        Bitmap cutOut = BitmapFactory.decodeFile(result.getData().getData().getPath());
        if (cutOut != null) {
            // Wrapped in a BitmapDrawable with the activity's resources, so it draws at the
            // screen's density.
            stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), cutOut)));
        }
    }

    private void save() {
        // no border or icons in the saved image
        stickerView.deselectSticker();
        EditorUtils.saveAndShare(this, stickerView);
    }
}
