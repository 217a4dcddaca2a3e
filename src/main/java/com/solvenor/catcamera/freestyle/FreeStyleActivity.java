/*
 * Lays out the photos picked ("list_image") as stickers on one canvas and applies one filter, at
 * one intensity, to every photo. Photos are decoded on a worker thread, then each gets a mutable
 * copy wrapped in a sticker drawable; sources and shown stay index-aligned. A filter change
 * redraws each copy in place from its untouched source, so filters never stack. The ratio and
 * filter panels are made once in onCreate and reused on every opening.
 */
package com.solvenor.catcamera.freestyle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.filters.FilterItemListener;
import com.solvenor.catcamera.adapter.filters.FilterViewHolder;
import com.solvenor.catcamera.frame.ToolPanelActivity;
import com.solvenor.catcamera.frame.ToolType;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.widget.LoadingDialog;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;

import org.wysaid.nativePort.CGENativeLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Free style: the picked photos ("list_image") on one canvas, each moved, zoomed and turned by
 * hand, the canvas ratio and a filter over every photo; saved to the gallery, then shared.
 */
public class FreeStyleActivity extends ToolPanelActivity implements RatioFragment.RatioListener,
        FilterItemListener, FilterAllFragment.FilterAllFragmentListener {

    /** Where the photos go, in turn: the corners, then the middle. */
    private static final int[] POSITIONS = {Sticker.Position.TOP | Sticker.Position.LEFT,
            Sticker.Position.BOTTOM | Sticker.Position.RIGHT, Sticker.Position.TOP | Sticker.Position.RIGHT,
            Sticker.Position.BOTTOM | Sticker.Position.LEFT, Sticker.Position.CENTER};

    /** The photos as decoded, and the bitmaps the canvas shows (the photos filtered). */
    private final List<Bitmap> sources = new ArrayList<>();
    /**
     * Mutable ARGB_8888 copies that render draws into; each sticker's drawable wraps one of them.
     */
    private final List<Bitmap> shown = new ArrayList<>();
    private StickerView canvas;
    private LoadingDialog loadingDialog;
    private RatioFragment ratioFragment;
    private FilterAllFragment filterFragment;
    /**
     * Empty until a filter is chosen.
     */
    private String config = "";
    private float intensity = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Image> images = getIntent().getParcelableArrayListExtra("list_image");
        // Returns before setContentView, so no other field is set on this path.
        if (images == null || images.isEmpty()) {
            Toast.makeText(this, R.string.notify_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.freestyle_activity, ToolType.RATIO_TYPE, ToolType.FILTER_TYPE);
        canvas = findViewById(R.id.sticker_view);
        canvas.setConstrained(true);
        bottomBar.setImgLeftVisible(false);
        loadingDialog = new LoadingDialog(this);
        ratioFragment = RatioFragment.newInstance(true);
        filterFragment = FilterAllFragment.newInstance();
        filterFragment.setLoadImageCallback(EditorUtils.FILTER_FILES);
        // Set globally here so render's filtering can read lookup tables.
        CGENativeLibrary.setLoadImageCallback(EditorUtils.FILTER_FILES, null);
        loadPhotos(images);
    }

    /** Decodes the photos off the main thread, then puts them on the canvas. */
    private void loadPhotos(List<Image> images) {
        new Thread(() -> {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (Image image : images) {
                try {
                    // A photo that fails to decode is skipped, so the list can be shorter than the
                    // picked list.
                    bitmaps.add(Glide.with(this).asBitmap().load(image.uri).submit(1080, 1080).get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(() -> addPhotos(bitmaps, images.size()));
        }).start();
    }

    private void addPhotos(List<Bitmap> bitmaps, int picked) {
        // Fewer decoded than picked means some failed; the rest are still added.
        if (bitmaps.size() < picked) {
            Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
        }
        for (Bitmap bitmap : bitmaps) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), copy)),
                    POSITIONS[shown.size() % POSITIONS.length]);
            sources.add(bitmap);
            shown.add(copy);
        }
    }

    @Override
    protected Fragment createPanel(ToolType type) {
        return type == ToolType.RATIO_TYPE ? ratioFragment : filterFragment;
    }

    @Override
    public void onImageSizeChanged(int width, int height) {
        // A 4 by 3 choice becomes the constraint ratio "4:3".
        setCanvasRatio(width + ":" + height);
    }

    /** Fullscreen: the canvas takes all the room; otherwise the ratio that follows is set. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // A null ratio removes the constraint; leaving fullscreen does nothing here, since the
            // next ratio sets it.
            setCanvasRatio(null);
        }
    }

    private void setCanvasRatio(String ratio) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) canvas.getLayoutParams();
        params.dimensionRatio = ratio;
        canvas.setLayoutParams(params);
    }

    @Override
    public void onFilterItemClick(FilterViewHolder holder, FilterItem item, int position, View v) {
        // An empty lookup name means the filter needs no file, so it applies at once; otherwise it
        // applies after its download, once the previews are rebuilt.
        if (TextUtils.isEmpty(item.getNameBitmap()) || EditorUtils.isFilterDownloaded(this, item)) {
            applyFilter(item, position);
        } else {
            EditorUtils.downloadFilter(this, item, loadingDialog.trackDownload(item.getThumbnail(), () -> {
                filterFragment.onFilterDownloaded(position);
                applyFilter(item, position);
            }));
        }
    }

    private void applyFilter(FilterItem item, int position) {
        config = item.getCgeConfig();
        filterFragment.setSelectedFilter(position);
        render();
    }

    /** Draws every photo, filtered, into the bitmap its sticker shows. */
    private void render() {
        for (int i = 0; i < sources.size(); i++) {
            // Filtering always starts from the source, so switching filters replaces the earlier
            // one.
            Bitmap filtered = CGENativeLibrary.filterImage_MultipleEffects(sources.get(i), config, intensity);
            // Cleared first so transparent parts of the filtered bitmap don't show the previous
            // result.
            shown.get(i).eraseColor(Color.TRANSPARENT);
            new Canvas(shown.get(i)).drawBitmap(filtered, 0, 0, null);
        }
        // The stickers keep their drawables, so a redraw is enough to show the new pixels.
        canvas.invalidate();
    }

    @Override
    public void onFilterIntensityChanged(float intensity) {
        // The same value then applies to every later filter until changed again, for example 0.5
        // halves each new filter too.
        this.intensity = intensity;
        render();
    }

    @Override
    public void onToolPanelOpened() {
    }

    @Override
    public void onToolPanelClosed() {
    }

    @Override
    protected void save() {
        // Deselected first so no sticker is drawn as selected in the saved image.
        canvas.deselectSticker();
        EditorUtils.saveAndShare(this, canvas);
    }
}
