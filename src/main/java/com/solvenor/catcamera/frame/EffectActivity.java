/*
 * Loads the photo of the intent's data Uri through Glide on a worker thread and shows it through
 * the CGE renderer with the current filter config and intensity. Filter taps and intensity changes
 * come from the hosted FilterAllFragment; each one updates a field and renders again. A filter
 * whose lookup table is not on the device is downloaded first, with the loading dialog tracking
 * the download. Apply filters the source once more, saves the result to the temp file and returns
 * its Uri.
 */
package com.solvenor.catcamera.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.filters.FilterItemListener;
import com.solvenor.catcamera.adapter.filters.FilterViewHolder;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.freestyle.FilterAllFragment;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.utils.SaveCallback;
import com.solvenor.catcamera.widget.LoadingDialog;

import org.wysaid.nativePort.CGENativeLibrary;

/**
 * Puts one filter on the photo of the data Uri. Apply returns RESULT_OK with the filtered photo's
 * Uri ("uri_key") and the filter's CGE config ("config_key").
 */
public class EffectActivity extends BaseActivity implements FilterItemListener, FilterAllFragment.FilterAllFragmentListener {

    private ImageView preview;
    /**
     * Null until the load finishes; render and save do nothing until then.
     */
    private Bitmap source;
    private String config = "";
    /**
     * 1 until the fragment reports a change.
     */
    private float intensity = 1f;
    private FilterAllFragment filterFragment;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);
        preview = findViewById(R.id.img_preview);
        loadingDialog = new LoadingDialog(this);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_apply).setOnClickListener(v -> save());
        filterFragment = FilterAllFragment.newInstance();
        // the downloaded filters' lookup tables (the renderer may be set up by no screen before)
        CGENativeLibrary.setLoadImageCallback(EditorUtils.FILTER_FILES, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, filterFragment).commit();
        Uri uri = getIntent().getData();
        new Thread(() -> {
            try {
                // A blocking get, allowed here because this runs off the UI thread; Glide sizes
                // the bitmap for a 1080 by 1080 target. Any failure ends the screen with a toast.
                Bitmap bitmap = Glide.with(this).asBitmap().load(uri).submit(1080, 1080).get();
                // source is only set and read on the UI thread.
                runOnUiThread(() -> {
                    source = bitmap;
                    render();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    private void render() {
        if (source != null) {
            // Each render filters the unfiltered source again, so a new config or intensity never
            // stacks on an earlier result.
            preview.setImageBitmap(CGENativeLibrary.filterImage_MultipleEffects(source, config, intensity));
        }
    }

    @Override
    public void onFilterItemClick(FilterViewHolder holder, FilterItem item, int position, View v) {
        // A filter with an empty bitmap name has no table to fetch; any other filter is applied at
        // once only if it has already been downloaded.
        if (TextUtils.isEmpty(item.getNameBitmap()) || EditorUtils.isFilterDownloaded(this, item)) {
            applyFilter(item, position);
            return;
        }
        EditorUtils.downloadFilter(this, item, loadingDialog.trackDownload(item.getThumbnail(), () -> {
            // After the download the fragment is told which position finished, before the filter
            // is applied.
            filterFragment.onFilterDownloaded(position);
            applyFilter(item, position);
        }));
    }

    private void applyFilter(FilterItem item, int position) {
        config = item.getCgeConfig();
        filterFragment.setSelectedFilter(position);
        render();
    }

    @Override
    public void onFilterIntensityChanged(float intensity) {
        this.intensity = intensity;
        render();
    }

    @Override
    public void onToolPanelOpened() {
    }

    @Override
    public void onToolPanelClosed() {
    }

    private void save() {
        if (source == null) {
            return;
        }
        // Renders with the same source, config and intensity as the preview, so the saved photo
        // matches what is shown.
        Bitmap result = CGENativeLibrary.filterImage_MultipleEffects(source, config, intensity);
        EditorUtils.saveBitmap(this, result, EditorUtils.getTempFile(this).getPath(), 100, new SaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                setResult(RESULT_OK, new Intent().putExtra("uri_key", uri).putExtra("config_key", config));
                finish();
            }

            @Override
            public void onSaveFailed() {
                // The screen stays open when saving fails.
                Toast.makeText(EffectActivity.this, R.string.notify_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
