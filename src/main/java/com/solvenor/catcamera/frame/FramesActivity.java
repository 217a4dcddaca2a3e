/*
 * Builds a framed photo: a picked photo sits under a frame image whose transparency can change,
 * with stickers, an overlay and a background colour on top, and the whole container is saved and
 * shared. The first creation asks FramePermissions for read access, and FramePermissions calls
 * back into onReadStoragePermissionGranted to open the picker. Picked, cropped or effect-edited
 * photos all come back through onActivityResult and are decoded by loadPhoto on a worker thread.
 * photoUri is set only after a decode succeeds and is what gets saved on rotation. Each tool
 * panel's fragment reports back through the listener interfaces this class implements.
 */
package com.solvenor.catcamera.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.CropImageActivity;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.frame.models.Frame;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.utils.BitmapUtils;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.widget.ImageDetailToolsView;
import com.solvenor.catcamera.widget.LoadingDialog;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Frames: a photo picked here (read permission through FramePermissions) under a frame with its
 * transparency, the photo's tools, stickers, an overlay and a background colour; saved (write
 * permission) to the gallery, then shared.
 */
public class FramesActivity extends ToolPanelActivity implements FrameAdapter.OnFrameSelectedListener,
        TransparencyFragment.TransparencyListener, ImageDetailToolsView.DetailToolsListener,
        StickerFragment.StickerIconListener, OverlayFragment.OverlayListener,
        ColorSelectFragment.ColorSelectListener {

    /**
     * Request codes that route results in onActivityResult; the pick code also decides whether
     * cancelling closes the screen.
     */
    private static final int REQUEST_PICK = 1204;
    private static final int REQUEST_CROP = 1000;
    private static final int REQUEST_EFFECT = 1001;
    private static final String PHOTO_KEY = "photo";

    private View frameContainer;
    private ImageView photoView;
    private ImageView overlayImage;
    private ImageView frameImage;
    private StickerView stickerView;
    private LoadingDialog loadingDialog;
    private TransparencyFragment transparencyFragment;
    private OverlayFragment overlayFragment;
    /**
     * Set only on the UI thread after a successful decode, so a failed load keeps the previous
     * photo and its uri.
     */
    private Uri photoUri;
    /**
     * The bitmap shown now; flips replace it, while photoUri stays the picked file.
     */
    private Bitmap photo;
    /**
     * Last slider value, kept so a reopened frame panel starts where it was left.
     */
    private int transparency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_activity, ToolType.PHOTO_FRAME_TYPE, ToolType.TOOLS_TYPE,
                ToolType.STICKER_TYPE, ToolType.OVERLAY_TYPE, ToolType.BACKGROUND_TYPE);
        frameContainer = findViewById(R.id.frame_container);
        photoView = findViewById(R.id.img_photo);
        overlayImage = findViewById(R.id.overlay_image);
        frameImage = findViewById(R.id.frame_image);
        stickerView = findViewById(R.id.sticker_view);
        loadingDialog = new LoadingDialog(this);
        // The gravity numbers are passed to the sticker library as given; each icon gets the event
        // it runs when tapped.
        stickerView.setIcons(Arrays.asList(
                stickerIcon(com.xiaopo.flying.sticker.R.drawable.sticker_ic_close_white_18dp, 0, new DeleteIconEvent()),
                stickerIcon(com.xiaopo.flying.sticker.R.drawable.sticker_ic_scale_white_18dp, 3, new ZoomIconEvent()),
                stickerIcon(com.xiaopo.flying.sticker.R.drawable.sticker_ic_flip_white_18dp, 1, new FlipHorizontallyEvent())));
        // The picker opens only on first creation; after a restore the saved uri is decoded again,
        // and nothing happens if no photo had been loaded.
        if (savedInstanceState == null) {
            FramePermissions.requestReadPermission(this);
        } else if (savedInstanceState.getParcelable(PHOTO_KEY) != null) {
            loadPhoto(savedInstanceState.getParcelable(PHOTO_KEY));
        }
    }

    private BitmapStickerIcon stickerIcon(int drawable, int gravity, StickerIconEvent event) {
        BitmapStickerIcon icon = new BitmapStickerIcon(ContextCompat.getDrawable(this, drawable), gravity);
        icon.setIconEvent(event);
        return icon;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoUri may be null here, which the restore path in onCreate checks for.
        outState.putParcelable(PHOTO_KEY, photoUri);
    }

    /** Picks the photo (FramePermissions calls this once reading is allowed). */
    void onReadStoragePermissionGranted() {
        startActivityForResult(new Intent(this, AlbumSelectActivity.class).putExtra("type", 1), REQUEST_PICK);
    }

    /** Asks to write first. */
    @Override
    protected void save() {
        FramePermissions.requestStoragePermission(this);
    }

    /** Saves what is shown (FramePermissions calls this once writing is allowed). */
    void onStoragePermissionGranted() {
        stickerView.deselectSticker();
        EditorUtils.saveAndShare(this, frameContainer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FramePermissions.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled replace keeps the current photo, while a cancelled first pick leaves nothing
        // to show.
        if (resultCode != RESULT_OK || data == null) {
            // no photo was ever picked: there is nothing to frame
            if (requestCode == REQUEST_PICK && photoUri == null) {
                finish();
            }
            return;
        }
        if (requestCode == REQUEST_PICK) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            // Only the first picked image is used.
            if (images != null && !images.isEmpty()) {
                loadPhoto(images.get(0).uri);
            }
        } else if (requestCode == REQUEST_EFFECT) {
            // The effect screen returns its uri in the "uri_key" extra, while crop returns it as
            // the intent data.
            loadPhoto(data.getParcelableExtra("uri_key"));
        } else if (requestCode == REQUEST_CROP) {
            loadPhoto(data.getData());
        }
    }

    /** Decodes the photo off the main thread, then shows it. */
    private void loadPhoto(Uri uri) {
        new Thread(() -> {
            try {
                // get() blocks until Glide has decoded the image, scaled to fit 1080 by 1080,
                // which is why this runs on its own thread.
                Bitmap bitmap = Glide.with(this).asBitmap().load(uri).submit(1080, 1080).get();
                runOnUiThread(() -> {
                    photoUri = uri;
                    showPhoto(bitmap);
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The toast must be posted to the UI thread because this catch runs on the worker.
                runOnUiThread(() -> Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void showPhoto(Bitmap bitmap) {
        photo = bitmap;
        photoView.setImageBitmap(bitmap);
    }

    @Override
    protected Fragment createPanel(ToolType type) {
        // Each opening of the frame panel builds a new fragment seeded with the stored
        // transparency, so 40 reopens the slider at 40.
        if (type == ToolType.PHOTO_FRAME_TYPE) {
            transparencyFragment = TransparencyFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(TransparencyFragment.TRANSPARENT_KEY, transparency);
            transparencyFragment.setArguments(args);
            return transparencyFragment;
        } else if (type == ToolType.TOOLS_TYPE) {
            return DetailToolsFragment.newInstance();
        } else if (type == ToolType.STICKER_TYPE) {
            return StickerFragment.newInstance();
        } else if (type == ToolType.OVERLAY_TYPE) {
            return overlayFragment = OverlayFragment.newInstance();
        }
        // BACKGROUND_TYPE and any other type not matched above get the colour panel.
        return ColorSelectFragment.newInstance();
    }

    /** Discarding the frame panel takes the frame away. */
    @Override
    public void onDiscardClick() {
        // Checked before super because closePanel resets toolType to UNKNOWN.
        if (toolType == ToolType.PHOTO_FRAME_TYPE) {
            frameImage.setImageDrawable(null);
            transparencyFragment.clearFrameSelection();
        }
        super.onDiscardClick();
    }

    @Override
    public void onFrameSelected(Frame frame) {
        // The frame is decoded from assets on the main thread; on failure the previous frame
        // stays.
        try (InputStream in = getAssets().open(frame.getImage())) {
            frameImage.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /** progress: 0 (the frame opaque) to 100 (the frame gone). */
    @Override
    public void onTransparencyChanged(int progress) {
        transparency = progress;
        // Alpha is 1 minus the fraction, so progress 40 gives alpha 0.6.
        frameImage.setAlpha(1 - progress / 100f);
    }

    @Override
    public void onReplaceImageClick() {
        FramePermissions.requestReadPermission(this);
    }

    @Override
    public void onEffectClick() {
        editPhoto(EffectActivity.class, REQUEST_EFFECT);
    }

    @Override
    public void onCropClick() {
        editPhoto(CropImageActivity.class, REQUEST_CROP);
    }

    private void editPhoto(Class<?> screen, int requestCode) {
        // With no photo yet nothing opens; the read grant lets the other screen open the content
        // uri.
        if (photoUri != null) {
            startActivityForResult(new Intent(this, screen).setData(photoUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), requestCode);
        }
    }

    @Override
    public void onFlipHorizontalClick() {
        if (photo != null) {
            // Flips compound because the flipped bitmap becomes the new photo, but a crop, effect
            // or restore starts again from the unflipped file at photoUri.
            showPhoto(BitmapUtils.flipHorizontal(photo));
        }
    }

    @Override
    public void onFlipVerticalClick() {
        if (photo != null) {
            showPhoto(BitmapUtils.flipVertical(photo));
        }
    }

    // DetailToolsFragment hides the rotate and zoom tools on this screen.
    @Override
    public void onRotateClick() {
    }

    @Override
    public void onZoomInClick() {
    }

    @Override
    public void onZoomOutClick() {
    }

    @Override
    public void onStickerSelected(StickerIcon icon) {
        // Asset stickers and already downloaded ones are added at once; others are added by the
        // callback once the tracked download ends.
        if (icon.isFromAssets() || EditorUtils.isStickerDownloaded(this, icon)) {
            addSticker(icon);
        } else {
            EditorUtils.downloadSticker(this, icon, loadingDialog.trackDownload(icon.getThumb(), () -> addSticker(icon)));
        }
    }

    private void addSticker(StickerIcon icon) {
        // The stream comes from assets or from the downloaded file, and is closed after the
        // drawable is built.
        try (InputStream in = icon.isFromAssets() ? getAssets().open(icon.getFull())
                : new FileInputStream(EditorUtils.getStickerPath(this, icon))) {
            stickerView.addSticker(new DrawableSticker(Drawable.createFromStream(in, null)));
        } catch (IOException e) {
            Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOverlayApplied(Overlay overlay) {
        if (EditorUtils.isOverlayDownloaded(this, overlay)) {
            showOverlay(overlay);
        } else {
            // After a download the overlay panel is told too, beside showing the overlay.
            EditorUtils.downloadOverlay(this, overlay, loadingDialog.trackDownload(overlay.getThumb(), () -> {
                showOverlay(overlay);
                overlayFragment.refreshOverlay(overlay);
            }));
        }
    }

    private void showOverlay(Overlay overlay) {
        // The overlay is always read from its downloaded local path.
        Glide.with(this).load(EditorUtils.getOverlayPath(this, overlay)).into(overlayImage);
    }

    /** opacity: 0-100. */
    @Override
    public void onOpacityChanged(int opacity) {
        // Integer maths: 50 gives 12750 / 100 = 127.
        overlayImage.setImageAlpha(opacity * 255 / 100);
    }

    @Override
    public void onClear() {
        // The overlay image stays set but fully transparent; a later opacity change shows it
        // again.
        overlayImage.setImageAlpha(0);
    }

    @Override
    public void onColorSelected(String color) {
        // Colour goes on frameContainer, the same view handed to saveAndShare, so it is part of
        // what is saved.
        frameContainer.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void onClosed() {
        closePanel();
    }
}
