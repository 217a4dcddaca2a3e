/*
 * Loads a picture from the launching intent, lets the user pick one of a row of artistic styles,
 * and runs a quantized TensorFlow style-transfer graph from the app assets on a square of the
 * picture. The result goes to a PictureView, which blends it with the original. Glide's load
 * callback fills the shared pixels array and sets imageLoaded; a style tap checks that flag,
 * records styleIndex and starts StyleTransferTask, which reads pixels and imageSize on a
 * background thread and hands the styled bitmap back on the UI thread. The opacity slider, drag
 * gestures and overlay-mode radio buttons change how PictureView blends the two bitmaps. Save,
 * share, preview and filter actions post a job that writes PictureView's final bitmap to a file,
 * then opens the next screen or shows the error on the UI thread.
 */
package com.solvenor.photoediter.ui.deep;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.photo.app.R;
import base.photo.app.util.BitmapFileUtils;
import base.photo.app.util.ProcessingTimePrefs;
import base.ui.dialog.ProgressDialogBox;

import com.lanbenix.adsmodule.AdsManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solvenor.photoediter.common.BaseActivity;
import com.solvenor.photoediter.common.ItemClickListener;
import com.solvenor.photoediter.ui.DoneActivity2;
import com.solvenor.photoediter.ui.filters.FrameFiltersActivity;
import com.solvenor.photoediter.ui.filters.ImageFiltersActivity;
import com.solvenor.photoediter.ui.filters.OutputPaths;
import com.solvenor.photoediter.views.PictureView;

import common.ui.toast.ToastUtils;

import java.io.File;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Also receives taps from the style list through ItemClickListener; each accepted tap starts one
 * model run.
 */
public class StyleActivity extends BaseActivity implements ItemClickListener {
    /**
     * The graph is read from the APK assets; feed, run and fetch look nodes up by name, so the
     * three names below must match node names inside this graph.
     */
    private static final String MODEL_FILE = "file:///android_asset/stylize_quantized.pb";
    private static final String INPUT_NAME = "input";
    private static final String STYLE_NUM_NAME = "style_num";
    private static final String OUTPUT_NAME = "transformer/expand/conv3/conv/Sigmoid";

    /**
     * Duration in ms of the last style run; it paces the progress ticker and is persisted, so the
     * next session starts with a measured estimate.
     */
    long processingTime;

    private Bitmap originalBitmap;
    /**
     * Top imageSize×imageSize square of the loaded bitmap as ARGB ints; it is filled once per load
     * and cloned by each task.
     */
    int[] pixels;

    /**
     * Value written into the one-hot style vector; 1.0 gives the chosen style full weight.
     */
    private static float styleStrength = 1.0f;
    final int styleCount = 26;
    /**
     * Buffer for the model's style_num input; every run reuses it, so each run zeroes it before
     * setting its single entry.
     */
    final float[] styleWeights = new float[styleCount];

    private int styleIndex;

    private PictureView pictureView;

    RecyclerView styleList;
    LinearLayoutManager layoutManager;
    List<StyleItem> styleItems;

    FloatingActionMenu styleMenu;

    private FloatingActionButton fabImageFilter, fabFrame, fabPreview, fabShare;

    private TensorFlowInferenceInterface styleModel;

    StyleAdapter styleAdapter;

    SeekBar opacitySeekBar;
    ProgressBar progressBar;

    private String tag = StyleActivity.class.getSimpleName();
    /**
     * Requested decode size for Glide. Once the bitmap arrives it is replaced by the bitmap's
     * width, and from then on it is the side length of the square fed to the model.
     */
    private int imageSize = 960;
    /**
     * Set only after pixels has been filled; style taps are refused until then.
     */
    private boolean imageLoaded = false;

    /**
     * UI-thread tail of openImageFilters: hides the spinner and asks the media scanner to index
     * the saved file.
     */
    private void scanImageForFilters(String path) {
        progressBar.setVisibility(View.GONE);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(scanIntent);
    }

    /**
     * Error handlers all follow one pattern: hide the spinner, then toast the error prefix
     * followed by the exception message.
     */
    private void showImageFilterError(Exception e) {
        progressBar.setVisibility(View.GONE);
        ToastUtils.errorToast(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void scanFrameForFilters(String path) {
        progressBar.setVisibility(View.GONE);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(scanIntent);
    }

    private void showFrameFilterError(Exception e) {
        progressBar.setVisibility(View.GONE);
        ToastUtils.errorToast(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread after the cache file is written; passes the file URI as intent data.
     */
    private void openDoneActivity(String path) {
        progressBar.setVisibility(View.GONE);
        Intent intent = new Intent(this, DoneActivity2.class);
        intent.setData(Uri.fromFile(new File(path)));
        startActivity(intent);
    }

    private void showDoneError(Exception e) {
        progressBar.setVisibility(View.GONE);
        ToastUtils.errorToast(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void scanStyledImage(String path) {
        progressBar.setVisibility(View.GONE);

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(scanIntent);
    }

    private void showStyleSaveError(Exception e) {
        progressBar.setVisibility(View.GONE);

        ToastUtils.errorToast(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();

    }

    private void onPreviewClick(View v) {
        styleMenu.close(true);
        previewStyled();
    }

    private void onShareClick(View v) {
        styleMenu.close(true);
        shareStyledImage();
    }

    private void onFrameClick(View v) {
        styleMenu.close(true);
        saveForFrameFilters();
    }

    /**
     * The Done and image-filter buttons start their save without closing the floating menu, unlike
     * preview, share and frame.
     */
    private void onDoneClick(View v) {
        saveForDone();
    }

    private void onImageFilterClick(View v) {
        saveForImageFilters();
    }

    /**
     * Maps the three radio buttons to PictureView overlay modes 0, 1 and 2; any other id leaves
     * the mode unchanged.
     */
    private void onOverlayModeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_overlay_mode_2) {
            pictureView.setOverlayMode(2);
        } else if (checkedId == R.id.rb_overlay_mode_0) {
            pictureView.setOverlayMode(0);
        } else if (checkedId == R.id.rb_overlay_mode_1) {
            pictureView.setOverlayMode(1);
        }
    }


    /**
     * One style run. The constructor shows a non-cancelable 0–100 progress dialog, onPreExecute
     * records the start time and starts a ticker thread, doInBackground runs the model, and
     * onPostExecute dismisses the dialog and shows the result. Each run needs a new instance
     * because an AsyncTask executes only once.
     */
    class StyleTransferTask extends AsyncTask<Integer, Integer, Bitmap> {

        ProgressDialogBox progressDialog;
        public StyleTransferTask() {
            progressDialog = new ProgressDialogBox
                    .Builder(StyleActivity.this)
                    .title(R.string.processing)
                    .cancelable(false)
                    .progressStyle(true)
                    .progress(false, 100)
                    .build();
            progressDialog.setProgress(0);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            // integers[0] is the model style index, not the list position; it must be below
            // styleCount or the write into styleWeights throws.
            int styleIndex = integers[0];
            // The clone keeps the output packed back below from overwriting the source square that
            // later runs read.
            int[] currentPixels = pixels.clone();
            // Three interleaved RGB floats per pixel; the same buffer receives the model output,
            // which has the same shape.
            float[] floatValues = new float[imageSize * imageSize * 3];

            // Unpack the ARGB pixels into normalized RGB floats for the model
            for (int i = 0; i < currentPixels.length; ++i) {
                final int val =currentPixels[i];
                // For example, 0xFF336699 gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6;
                // alpha is dropped.
                floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
                floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
                floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
            }
            // Shape 1×imageSize×imageSize×3: a batch of one square RGB image.
            styleModel.feed(INPUT_NAME, floatValues, 1, imageSize, imageSize, 3);
            for (int it = 0; it < styleCount; it++) {
                styleWeights[it] = 0.0f;
            }
            // One-hot mix where only the chosen style gets weight; for example, index 4 yields all
            // zeros except styleWeights[4] = 1.0.
            styleWeights[styleIndex] = styleStrength;

            try {
                styleModel.feed(STYLE_NUM_NAME, styleWeights, styleCount);
                styleModel.run(new String[] { OUTPUT_NAME });
                styleModel.fetch(OUTPUT_NAME, floatValues);
            } catch (BufferOverflowException e) {
                e.printStackTrace();
                return null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Pack the model output back into opaque ARGB pixels
            for (int i = 0; i < currentPixels.length; ++i) {
                // Output values in 0..1 are scaled back to bytes (for example 0.2 → 51, 0x33), and
                // alpha is forced to 0xFF so every pixel is opaque.
                currentPixels[i] =
                        0xFF000000
                                | (((int) (floatValues[i * 3] * 255)) << 16)
                                | (((int) (floatValues[i * 3 + 1] * 255)) << 8)
                                | ((int) (floatValues[i * 3 + 2] * 255));
            }
            // ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888 at lower colour
            // depth.
            return Bitmap.createBitmap(currentPixels, imageSize, imageSize, Bitmap.Config.ARGB_4444);
        }

        /**
         * Set in onPreExecute and read in onPostExecute, both on the UI thread, to time this run.
         */
        long startTime;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that case is ignored so the result is still handled.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex){

            }
            if (bitmap == null){
                ToastUtils.messageToast(StyleActivity.this, getString(R.string.error_message)).show();
                return;
            }

            pictureView.setDistanceX(1);
            pictureView.setProcessedBitmap(bitmap);
            pictureView.invalidate();
            // The measured time goes into both the field and preferences, so the next ticker is
            // paced by it, in this session or a later one.
            processingTime = System.currentTimeMillis() - startTime;
            ProcessingTimePrefs.setProcessingTime(processingTime);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread once for each publishProgress call from the ticker.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            // The ticker has its own thread because it sleeps between steps. It is not tied to the
            // model, so it can finish before or after the run does.
            new Thread(new ProgressTicker()).start();
        }

        // Advances the progress bar in 100 steps spread over the last measured processing time
        private class ProgressTicker implements Runnable {
            @Override
            public void run() {
                for (int i = 0; i < 100; i++) {
                    try {
                        // With the 10 000 ms default, each of the 100 steps waits 100 ms; because
                        // of integer division, a time under 100 ms gives no wait at all.
                        Thread.sleep(processingTime / 100);
                        StyleTransferTask.this.publishProgress(i);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Scrolls so the tapped item sits in the middle; for example, a list width of 1080 and an item
     * width of 200 give an offset of 540 − 100 = 440 px from the left edge.
     */
    private void centerItem(View itemView, int pos) {
        int offset = styleList.getWidth() / 2 - itemView.getWidth() / 2;
        layoutManager.scrollToPositionWithOffset(pos, offset);
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Returns false when there is no connectivity service, no active network, or an active network
     * that is not connected.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public boolean isNetworkConnected() {
        final NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);

        progressBar = findViewById(R.id.progress_bar);

        // Zero is treated as never measured and replaced by 10 s, so the first progress bar still
        // advances at a plausible pace.
        processingTime = ProcessingTimePrefs.getProcessingTime();
        if (processingTime == 0){
            processingTime = 10*1000;
        }

        pictureView = findViewById(R.id.picture_view);
        pictureView.setOpacity(1.0f);

        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                pictureView.setDistanceX(distanceX);
                return true;
            }
        });

        // Every touch is passed to the detector and consumed; horizontal scroll distances reach
        // PictureView through onScroll.
        pictureView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return true;
        });

        styleList = findViewById(R.id.rv_styles);

        opacitySeekBar = findViewById(R.id.seek_bar_opacity);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0–100 maps to opacity 0.0–1.0; for example, 75 → 0.75.
                pictureView.setOpacity(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        AssetManager assetManager = this.getAssets();
        // The graph is loaded once per activity, and every StyleTransferTask feeds this same
        // instance.
        styleModel = new TensorFlowInferenceInterface(assetManager, MODEL_FILE);

        Uri uri = getIntent().getData();

        // Decodes without disk caching at up to imageSize×imageSize (960 on this first request).
        // submit loads in the background, and results arrive through the listener.
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        originalBitmap = resource;
                        // From here on, imageSize is the decoded bitmap's width, and pixels is
                        // sized for a width×width square.
                        imageSize = originalBitmap.getWidth();
                        pictureView.setOriginalBitmap(originalBitmap);
                        pictureView.invalidate();
                        pixels = new int[imageSize*imageSize];
                        // Only the top square of the image is used as model input
                        if (imageSize > originalBitmap.getHeight()) {
                            return false;
                        }
                        try {
                            // Copies the top-left width×width block; for example, a 960×1280 image
                            // contributes rows 0..959.
                            originalBitmap.getPixels(pixels, 0, imageSize, 0, 0, imageSize, imageSize);
                            imageLoaded = true;
                        } catch (IllegalStateException ex){
                            ex.printStackTrace();
                            imageLoaded = false;
                            Toast.makeText(StyleActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Toast.makeText(StyleActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                        finish();
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .submit(imageSize, imageSize);
        styleItems = new ArrayList<>();
        int styleDrawables[] = {
                R.drawable.style0,
                R.drawable.style1,
                R.drawable.style2,
                R.drawable.style3,
                R.drawable.style4,
                R.drawable.style5,
                R.drawable.style6,
                R.drawable.style7,
                R.drawable.style8,
                R.drawable.style9,
                R.drawable.style10,
                R.drawable.style11,
                R.drawable.style12,
                R.drawable.style13,
                R.drawable.style14,
                R.drawable.style15,
                R.drawable.style16,
                R.drawable.style17,
                R.drawable.style18,
                R.drawable.style19,
                R.drawable.style20,
                R.drawable.style21,
                R.drawable.style22,
                R.drawable.style23,
                R.drawable.style24
        };

        // Styles 3 and 17 are left out of the list
        for (int i = 0; i < 25; i++) {
            // List positions and style indices diverge. Positions 0–2 map to styles 0–2, positions
            // 3–15 to styles 4–16, and positions 16–22 to styles 18–24, giving 23 items; each item
            // stores its real index for onItemClick.
            if (i != 3 && i != 17) {
                StyleItem styleItem = new StyleItem("Style" + i, styleDrawables[i]);
                styleItem.setStyleIndex(i);
                styleItems.add(styleItem);
            }
        }
        styleAdapter = new StyleAdapter(this, styleItems);
        styleAdapter.setItemClickListener(this);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        styleList.setLayoutManager(layoutManager);
        styleList.setAdapter(styleAdapter);

        styleMenu = findViewById(R.id.fab_menu);

        styleMenu.setOnMenuToggleListener(opened -> {

        });

        fabPreview = findViewById(R.id.fab_preview);
        fabShare = findViewById(R.id.fab_share);
        fabFrame = findViewById(R.id.fab_frame);
        fabImageFilter = findViewById(R.id.fab_image_filter);

        // The white icons are only set on API 21 and above; older devices keep whatever the layout
        // supplies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabImageFilter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.image_filter_white_24dp));
            fabFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.frame_white_24dp));
            fabPreview.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.eye_white_24dp));
            fabShare.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white_24dp));
        }
        fabPreview.setOnClickListener(this::onPreviewClick);
        fabShare.setOnClickListener(this::onShareClick);
        fabFrame.setOnClickListener(this::onFrameClick);
        findViewById(R.id.btn_done).setOnClickListener(this::onDoneClick);
        fabImageFilter.setOnClickListener(this::onImageFilterClick);

        setupToolbar();

        RadioGroup overlayModeGroup = findViewById(R.id.rg_overlay_mode);
        overlayModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onOverlayModeChanged(group, checkedId);
        });

        // Keeps the slider in step when PictureView changes opacity itself; for example, 0.4 →
        // progress 40.
        pictureView.setOpacityChangeListener(new PictureView.OnOpacityChangeListener() {
            @Override
            public void onOpacityChanged(float opacity) {
                opacitySeekBar.setProgress((int)(opacity * 100));
            }
        });

    }

    /**
     * A Handler built here uses the calling thread's looper, the UI thread for clicks, so the save
     * runs as a later message after the spinner is made visible. The cache path photo.jpg is
     * shared with the share, image-filter and frame actions, so each write replaces the previous
     * one.
     */
    private void saveForDone() {
        progressBar.setVisibility(View.VISIBLE);
        String path = getCacheDir() + File.separator + "photo.jpg";
        Handler handler = new Handler();
        handler.post(() -> saveForDoneActivity(path));
    }


    private void previewStyled() {
        progressBar.setVisibility(View.VISIBLE);
        // Preview is the only action that writes to a fresh output path rather than the shared
        // cache file, so saved previews are kept.
        String path = OutputPaths.newOutputPath();

        Handler handler = new Handler();
        handler.post(() -> savePreview(path));
    }

    private void saveForImageFilters() {
        progressBar.setVisibility(View.VISIBLE);
        String path = getCacheDir() + File.separator + "photo.jpg";
        Handler handler = new Handler();
        handler.post(() -> openImageFilters(path));
    }

    private void saveForFrameFilters() {
        progressBar.setVisibility(View.VISIBLE);
        String path = getCacheDir() + File.separator + "photo.jpg";
        Handler handler = new Handler();
        handler.post(() -> openFrameFilters(path));
    }

    /**
     * Uses the styleIndex field that onItemClick sets just before calling this.
     */
    private void runStyleTransfer() {
        new StyleTransferTask().execute(styleIndex);
    }

    private void shareStyledImage() {
        progressBar.setVisibility(View.VISIBLE);
        String path = getCacheDir() + File.separator + "photo.jpg";
        Handler handler = new Handler();
        handler.post(() -> saveAndShare(path));
    }

    /**
     * Scales by separate x and y factors; for example, 1920×1080 to 960×540 gives 0.5 and 0.5. The
     * input bitmap is recycled, so callers must not use it afterwards.
     */
    private Bitmap scaleBitmap(Bitmap rawBitmap, int width, int height) {
        int rawWidth = rawBitmap.getWidth();
        int rawHeight = rawBitmap.getHeight();
        float scaleWidth = width / (float) rawWidth;
        float scaleHeightY = height / (float) rawHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeightY);
        Bitmap bitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawWidth, rawHeight, matrix, false);
        rawBitmap.recycle();
        return bitmap;
    }

    @Override
    public void onItemClick(View itemView, int pos, boolean isSticker) {
        if (imageLoaded){
            // pos is a list position; the item supplies the model index, which skips the omitted
            // styles.
            styleIndex = styleItems.get(pos).getStyleIndex();
            centerItem(itemView, pos);
            runStyleTransfer();
        } else {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // The screen finishes only after the interstitial's close callback fires; the toolbar up
        // button routes here too.
        AdsManager.getInstance().showInterstitialAd(this, new AdsManager.AdCloseListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any save failure is caught and shown as a toast with its message; on success, control
     * continues on the UI thread.
     */
    private void saveForDoneActivity(String path) {
        try {
            BitmapFileUtils.saveBitmap(path, pictureView.getFinalBitmap());
            runOnUiThread(() -> openDoneActivity(path));
        } catch (Exception e) {
            runOnUiThread(() -> showDoneError(e));
        }
    }

    /**
     * The share sheet is started right after the write, before the media-scan broadcast.
     */
    private void saveAndShare(String path) {
        try {
            BitmapFileUtils.saveBitmap(path, pictureView.getFinalBitmap());
            BitmapFileUtils.shareImage(new File(path), this);
            runOnUiThread(() -> scanStyledImage(path));
        } catch (Exception e) {
            runOnUiThread(() -> showStyleSaveError(e));
        }
    }

    private void savePreview(String path) {
        try {
            BitmapFileUtils.saveBitmap(path, pictureView.getFinalBitmap());
            runOnUiThread(() -> showSavedDialog(path));
        } catch (Exception e) {
            runOnUiThread(() -> showSaveError(e));
        }
    }

    /**
     * Starts the next activity with the saved file's URI; afterwards, on the UI thread, the
     * spinner is hidden and a scan requested.
     */
    private void openImageFilters(String path) {
        try {
            BitmapFileUtils.saveBitmap(path, pictureView.getFinalBitmap());
            Intent intent = new Intent(this, ImageFiltersActivity.class);
            intent.setData(Uri.fromFile(new File(path)));
            startActivity(intent);
            runOnUiThread(() -> scanImageForFilters(path));
        } catch (Exception e) {
            runOnUiThread(() -> showImageFilterError(e));
        }
    }

    private void openFrameFilters(String path) {
        try {
            BitmapFileUtils.saveBitmap(path, pictureView.getFinalBitmap());
            Intent intent = new Intent(this, FrameFiltersActivity.class);
            intent.setData(Uri.fromFile(new File(path)));
            startActivity(intent);
            runOnUiThread(() -> scanFrameForFilters(path));
        } catch (Exception e) {
            runOnUiThread(() -> showFrameFilterError(e));
        }
    }

    /**
     * The broadcast asks the media scanner to index the new preview file. The dialog shows the
     * full path, and its OK button only dismisses it.
     */
    private void showSavedDialog(String path) {
        progressBar.setVisibility(View.GONE);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(scanIntent);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.image_saved))
                .setMessage(path)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void showSaveError(Exception e) {
        progressBar.setVisibility(View.GONE);
        ToastUtils.errorToast(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();

    }
}
