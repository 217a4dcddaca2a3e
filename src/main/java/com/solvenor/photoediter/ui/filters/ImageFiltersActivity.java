/*
 * Decodes the intent's data uri, at most MAX_SIZE on its longer side, and shows it. It builds the
 * list's previews by running applyItem over a copy scaled down to PREVIEW_SIZE. A tap applies the
 * item at full size, reuses or fills the static FilterCache by position, and makes the result the
 * current resultBitmap. Save writes resultBitmap to a new gallery path and has it scanned; share
 * writes it to a fixed cache file and hands it to BitmapFileUtils.shareImage. Subclasses change
 * the list through itemNames and applyItem.
 */
package com.solvenor.photoediter.ui.filters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.photoediter.common.BaseActivity;
import com.solvenor.photoediter.common.ItemClickListener;

import org.wysaid.nativePort.CGENativeLibrary;

import java.io.File;

import base.photo.app.R;
import base.photo.app.util.BitmapFileUtils;

/**
 * The cartoon filters: the picture (data uri) with a list of filters run through CGE; save puts
 * the result in the gallery folder, share sends it.
 */
public class ImageFiltersActivity extends BaseActivity implements ItemClickListener {
    private static final int PREVIEW_SIZE = 120;
    private static final int MAX_SIZE = 2048;

    /**
     * Protected so subclasses can read the decoded picture; every full-size item result is
     * computed from it.
     */
    protected Bitmap sourceBitmap;
    /**
     * The bitmap that save and share write: first the source itself, then the result of the last
     * tapped item.
     */
    private Bitmap resultBitmap;
    private ImageView photoView;
    private FilterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        photoView = findViewById(R.id.iv_photo);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        findViewById(R.id.btn_share).setOnClickListener(v -> share());

        // A missing or unreadable uri yields null and closes the screen before any list is built.
        sourceBitmap = decode(getIntent().getData());
        if (sourceBitmap == null) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        resultBitmap = sourceBitmap;
        photoView.setImageBitmap(resultBitmap);
        // The cache is static and keyed only by position, so clearing it here stops results from
        // an earlier picture from showing for this one.
        FilterCache.clear();

        String[] names = itemNames();
        // Example: a 2000x1500 picture gives a scale of 0.06 and a 120x90 preview base.
        // Math.max(1, ...) keeps a very thin picture from rounding a side down to 0, which
        // createScaledBitmap rejects.
        float scale = (float) PREVIEW_SIZE / Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Bitmap small = Bitmap.createScaledBitmap(sourceBitmap, Math.max(1, Math.round(sourceBitmap.getWidth() * scale)),
                Math.max(1, Math.round(sourceBitmap.getHeight() * scale)), true);
        Bitmap[] previews = new Bitmap[names.length];
        for (int i = 0; i < names.length; i++) {
            previews[i] = applyItem(small, i);
        }
        RecyclerView list = findViewById(R.id.rv_filters);
        // With no items the list is hidden entirely.
        list.setVisibility(names.length == 0 ? View.GONE : View.VISIBLE);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new FilterAdapter(this, names, previews, this);
        list.setAdapter(adapter);
    }

    /** The names of the list's items. */
    protected String[] itemNames() {
        return getResources().getStringArray(R.array.filter_names);
    }

    /** The picture with the list's item at index applied. */
    protected Bitmap applyItem(Bitmap bitmap, int index) {
        // The configs array is read again on every call; an empty string returns the input bitmap
        // itself.
        String config = getResources().getStringArray(R.array.filter_configs)[index];
        return config.isEmpty() ? bitmap : CGENativeLibrary.filterImage_MultipleEffects(bitmap, config, 1.0f);
    }

    @Override
    public void onItemClick(View itemView, int pos, boolean isSticker) {
        // A cached result is reused as is; only a cache miss filters the full-size source.
        Bitmap filtered = FilterCache.get(pos);
        if (filtered == null) {
            filtered = applyItem(sourceBitmap, pos);
            FilterCache.put(pos, filtered);
        }
        resultBitmap = filtered;
        photoView.setImageBitmap(resultBitmap);
        adapter.setSelected(pos);
    }

    /**
     * Any decode exception becomes null, so onCreate has a single failure path.
     */
    private Bitmap decode(Uri uri) {
        try {
            return BitmapFileUtils.decodeBitmap(this, uri, MAX_SIZE);
        } catch (Exception e) {
            return null;
        }
    }

    private void save() {
        String path = OutputPaths.newOutputPath();
        try {
            BitmapFileUtils.saveBitmap(path, resultBitmap);
            // The scan and the success toast happen only if the write did not throw.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            Toast.makeText(this, getString(R.string.image_saved) + " " + path, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void share() {
        // Every share overwrites the same cache file.
        File file = new File(getCacheDir(), "share.jpg");
        try {
            BitmapFileUtils.saveBitmap(file.getPath(), resultBitmap);
            BitmapFileUtils.shareImage(file, this);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
