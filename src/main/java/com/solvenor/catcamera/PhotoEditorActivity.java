/*
 * An Android screen that edits one picked photo. It loads the first selected image into a GPU
 * filter view and layers stickers, text, brush strokes and an overlay image over it, plus a
 * blurred copy behind it as a background. Each tool opens its fragment in one shared container
 * through openTool and records itself in currentTool. applyTool copies the working state into the
 * saved fields, discardTool puts the saved state back through refreshEditor, and both end in
 * closeTool. Decoding and blurring run on plain threads and post results with runOnUiThread. The
 * source bitmap loads only once the GL surface exists.
 */
package com.solvenor.catcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raed.drawingview.DrawingView;
import com.raed.drawingview.brushes.BrushSettings;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.sticker.models.StickerCategory;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.commom.EditorConstants;
import com.solvenor.catcamera.commom.ImageProcessor;
import com.solvenor.catcamera.frame.FrameEditorFragment;
import com.solvenor.catcamera.frame.OverlayFragment;
import com.solvenor.catcamera.frame.ToolType;
import com.solvenor.catcamera.frame.models.Background;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.freestyle.RatioFragment;
import com.solvenor.catcamera.photoeditor.BrushFragment;
import com.solvenor.catcamera.photoeditor.FilterFragment;
import com.solvenor.catcamera.photoeditor.StickerFragment;
import com.solvenor.catcamera.photoeditor.TextFragment;
import com.solvenor.catcamera.photoeditor.TextInfo;
import com.solvenor.catcamera.photoeditor.TransformFragment;
import com.solvenor.catcamera.utils.AppDataStore;
import com.solvenor.catcamera.utils.AssetUtils;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.utils.SaveCallback;
import com.solvenor.catcamera.widget.BottomDetailBar;
import com.solvenor.catcamera.widget.FontDialog;
import com.solvenor.catcamera.widget.LoadingDialog;
import com.solvenor.catcamera.widget.PhotoEditorToolsView;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.ImageGLSurfaceView;

import download.DownloadListener;
import edit.EditAction;

/**
 * Acts as the listener for the tools bar and for every tool fragment, so all edits made in those
 * fragments arrive here as callbacks.
 */
public class PhotoEditorActivity extends BaseActivity
        implements PhotoEditorToolsView.ToolsListener,
        BrushFragment.BrushListener,
        TextFragment.TextListener,
        OverlayFragment.OverlayListener,
        FilterFragment.FilterListener,
        TransformFragment.TransformListener,
        StickerFragment.StickerListener,
        FrameEditorFragment.EditorListener,
        RatioFragment.RatioListener
{

    /**
     * Category sent with every tool-open analytics event by logToolEvent.
     */
    private static final String EVENT_CATEGORY = "photo_editor_event";
    /**
     * Request code for the album picker; the crop screen uses the literal 1000 instead, and
     * onActivityResult tells the two apart.
     */
    private static final int REQUEST_PICK_IMAGES = 1010;


    // restore cache.
    private boolean hasChanges;              // any changed
    /**
     * Committed overlay opacity in the 0..1 range that refreshEditor puts back on the overlay
     * view.
     */
    private float savedOverlayAlpha;         // overlay alpha
    /**
     * Working overlay opacity, set from the 0..100 slider by onOpacityChanged and reused when a
     * new overlay is applied.
     */
    private float currentOverlayAlpha;       // current alpha
    /**
     * Committed filter intensity that refreshEditor hands back to the GL view.
     */
    private float savedFilterIntensity;      // filter alpha
    private float filterIntensity;           // current filter alpha
    /**
     * Committed filter config; the empty string means no filter, and refreshEditor always
     * re-applies this value.
     */
    private String savedFilterConfig;        // filter config when first selected
    /**
     * Working filter config, rebuilt by applyFilter and reset to the saved value by refreshEditor.
     */
    private String filterConfig;             // current filter config


    /**
     * Working visibility flag: showOverlay sets it and onClear clears it; it only becomes
     * committed through saveOverlayState.
     */
    private boolean overlayVisible;          // visible status in visible edit mode
    private boolean savedOverlayVisible;     // visible status before into overlay edit mode
    private Overlay currentOverlay;          // current overlay
    /**
     * Overlays are compared by reference in isOverlayChanged, so this must hold the same object
     * the fragment supplied.
     */
    private Overlay savedOverlay;            // overlay before use into overlay edit mode

    /**
     * Set only by a crop result; once true, isTransformChanged reports a change whatever the
     * matrices hold.
     */
    private boolean transformChanged; // If the image was replaced by a cropped one

    /**
     * Both matrices are created fresh by openTransformTool; flip and rotate hand transformMatrix
     * to ImageProcessor, and isTransformChanged compares it with the saved one.
     */
    private Matrix transformMatrix; // Current transform applied
    private Matrix savedTransformMatrix; // Transform at start of edit mode
    /**
     * Created in loadSourceBitmap from the first blurred render, so it stays null until the source
     * image has loaded.
     */
    private FrameEditorFragment backgroundFragment;
    /**
     * Spinner built on the first overlay display and then reused as the Glide placeholder for
     * every later overlay.
     */
    private CircularProgressDrawable loadingDrawable;

    private ConstraintLayout rootLayout, toolsContainer, detailLayout;

    private LinearLayout bottomContainer;
    private PhotoEditorToolsView toolsView;
    private PhotoView photoView;
    private BottomDetailBar bottomBar;
    private StickerView stickerView;
    private DrawingView drawingView;
    private ImageGLSurfaceView glView;
    private ImageView previewImage;
    /**
     * Unblurred picture behind the blurred preview: a copy of the source at first, replaced by a
     * picked or downloaded background, and re-blurred whenever the blur level changes.
     */
    private Bitmap scaledBitmap;
    private ImageView overlayImage;
    private FrameLayout glContainer, canvasContainer;
    private ProgressBar progressBar;
    /**
     * Input for flip and rotate; replaced by a cropped image and rebuilt from the committed image
     * on apply or cancel.
     */
    private Bitmap backupBitmap;        // temp bitmap.

    /**
     * Committed image shown in the GL view; only saveTransformState replaces it, and filters
     * always render from it.
     */
    private Bitmap sourceBitmap;        // source bitmap.
    /**
     * Small thumbnail of the source that every filter preview tile is rendered from.
     */
    private Bitmap baseBitmap;          // base bitmap
    /**
     * Working result of the transform tool; saveTransformState makes it the new source, and
     * fitToImage takes its aspect ratio.
     */
    private Bitmap editedBitmap;         // edited bitmap.


    private BrushFragment brushFragment;
    private TextFragment textFragment;
    private OverlayFragment overlayFragment;
    private FilterFragment filterFragment;
    private TransformFragment transformFragment;
    private StickerFragment stickerFragment;
    private RatioFragment ratioFragment;

    /**
     * Filter preview tiles, built once by buildFilterPreviews and returned as the same list on
     * every later call.
     */
    List<Bitmap> filterBitmaps = new ArrayList<>();


    /**
     * Filter list index restored by cancelFilter and updated when a filter is applied.
     */
    private int savedFilterPosition = 0; // Filter position (from list) when first selected

    /**
     * Parallel to fontNames: the typeface at each index belongs to the name at that index. Both
     * lists are filled on the first font-picker opening.
     */
    private ArrayList<Typeface> fontTypefaces = new ArrayList<>();
    private ArrayList<String> fontNames = new ArrayList<>();

    /**
     * Reused by showToolPanel, which clones the current constraints into it before each change.
     */
    private ConstraintSet toolsConstraints = new ConstraintSet();

    /**
     * Canvas size captured on the first layout pass; resizeCanvas and fitToImage divide by the
     * height, so both must be set before either runs.
     */
    private int viewWidth, viewHeight;
    private boolean firstLayout = true;
    // image size
    private int imageWidth = 1, imageHeight = 1;

    /**
     * Null while no tool is open; the back handler, applyTool, discardTool and the sticker
     * callbacks all branch on it.
     */
    private ToolType currentTool;

    private boolean fullscreen = false;
    /**
     * Last PhotoView zoom, put back after each re-render so the view does not jump to a new scale.
     */
    private float currentScale = 1f;

    private boolean fontsLoaded;
    /**
     * Guards the one-time build of filterBitmaps.
     */
    private boolean filterBitmapsBuilt;
    private LoadingDialog loadingDialog;
    /**
     * Blocks a second save while one is running; reset 500 ms after the save result arrives.
     */
    private boolean saving = false;


    /**
     * Images from the launching intent; only the first one is ever read.
     */
    private List<Image> selectedImages;
    /**
     * Start at 1 and are overwritten with the display size in findViews; picked backgrounds are
     * stretched to this size.
     */
    private int screenWidth = 1, screenHeight = 1;



    /**
     * The filter library calls loadImage when a config names an image. The name is resolved inside
     * the app's files directory, and null is returned when the file is missing or cannot be read.
     */
    CGENativeLibrary.LoadImageCallback loadImageCallback = new CGENativeLibrary.LoadImageCallback() {
        @Override
        public Bitmap loadImage(final String name, Object o) {
            Log.i("libCGE_java", "Loading file: " + name);
            final File file = new File(PhotoEditorActivity.this.getFilesDir(), name);
            if (file.exists()) {
                try (FileInputStream is = new FileInputStream(file)) {
                    return BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    Log.e("libCGE_java", "Can not open file " + name);
                    return null;
                }
            }
            return null;
        }

        @Override
        public void loadImageOK(Bitmap bmp, Object o) {
            // Called after the library has finished with a loaded image, so that bitmap is
            // recycled here and is not kept.
            Log.i("libCGE_java", "Loading bitmap over, you can choose to recycle or cache");
            try {
                bmp.recycle();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Forwards the bottom bar's buttons to applyTool and discardTool.
     */
    BottomDetailBar.BottomBarListener bottomBarListener = new BottomDetailBar.BottomBarListener() {

        @Override
        public void onApplyClick() {
            applyTool();
        }

        @Override
        public void onDiscardClick() {
            discardTool();
            // The detail row stays hidden in fullscreen so the canvas keeps the whole area.
            if (!fullscreen) {
                detailLayout.setVisibility(View.VISIBLE);
            }
            stickerView.deselectSticker();

        }
    };

    private float blurLevel = 1.0f;

    /**
     * The value from the fragment is the blur level of the background.
     */
    @Override
    public void onBlurChanged(float blur) {
        // apply blur
        blurLevel = blur;
        // Renders twice: sourceBitmap for the fragment's blurred preview, and scaledBitmap for the
        // canvas background. Out-of-memory is logged, and both previews keep their previous
        // images.
        try {
            Bitmap backgroundBitmap = CGENativeLibrary.filterImage_MultipleEffects(sourceBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);
            backgroundFragment.setBlurredPreview(backgroundBitmap);

            Bitmap currentBitmap = CGENativeLibrary.filterImage_MultipleEffects(scaledBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);
            previewImage.setImageBitmap(currentBitmap);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }


    // Load the picked image as background
    private void loadPickedBackground(List<Image> list) {
        // Must run off the main thread because Glide's submit().get() blocks. The first picked
        // image is stretched to the screen size without keeping its aspect ratio, so a 3000x2000
        // pick on a 1080x2340 screen becomes 1080x2340. The blurred result is posted to the UI
        // thread.
        try {

            scaledBitmap = Bitmap.createScaledBitmap(
                    Glide.with(this)
                            .asBitmap().load(list.get(0).uri)
                            .submit()
                            .get(),
                    this.screenWidth,
                    this.screenHeight,
                    false);

            Bitmap filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(scaledBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);

            runOnUiThread(() -> showPickedBackground(filteredBitmap));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void loadBackground(Background background) {
        try {
            // Blocking load of a downloaded background at its stored size, with no screen scaling;
            // it is called on a worker thread from applyBackground.
            scaledBitmap = Glide.with(this).asBitmap().load(EditorUtils.getBackgroundPath(this, background)).submit().get();
            Bitmap filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(scaledBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);
            runOnUiThread(() -> showBackgroundBitmap(filteredBitmap));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind both system bars; handleInset later pads the views back inside them.
        EdgeToEdge.enable(this, SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.auto(Color.TRANSPARENT, Color.WHITE));
        BaseActivity.applySystemBarStyle(this, false);
        setContentView(R.layout.activity_photo_editor);
        findViews();

        loadingDialog = new LoadingDialog(this);
        // initData may finish the activity when no images were passed, and the return then skips
        // all view setup.
        initData();
        if (isFinishing()) {
            return;
        }
        setupViews();
        // Fires on every layout, but onCanvasLayout acts only on the first one.
        canvasContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> { onCanvasLayout(); });

        // The drawing layer ignores touches until the brush tool turns dispatch on.
        drawingView.setDispatch(false);
        drawingView.invalidate();
        photoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            onScaleChanged(scaleFactor, focusX, focusY);
        });
        setupClickListeners();
        handleInset();
        setupToolbar();

        // With no tool open, back asks whether to save, discard or stay; discard finishes and
        // deletes temp files. With a tool open, only transform, filter and overlay recompute
        // hasChanges. The other tools keep the value from opening or from brush strokes, and back
        // then either asks to apply or closes the tool.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentTool == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoEditorActivity.this);
                    builder.setTitle(R.string.warning)
                            .setMessage(R.string.message_save_before_exit)
                            .setPositiveButton(R.string.save, (dialog, which) -> {
                                dialog.dismiss();
                                PhotoEditorActivity.this.saveImage();
                            })
                            .setNegativeButton(R.string.discard, (dialog, which) -> {
                                dialog.dismiss();
                                PhotoEditorActivity.this.finish();
                                EditorUtils.deleteTempFiles(PhotoEditorActivity.this);

                            })
                            .setNeutralButton(R.string.cancel, (dialog, which) -> {
                                dialog.cancel();
                            });
                    builder.create().show();

                } else {
                    detectChanges(currentTool);
                    if (hasChanges) {
                        showApplyChangesDialog();
                    } else {
                        closeTool();
                    }
                }
            }
        });

    }

    /**
     * Pads the root on the sides and the bottom only, since the toolbar takes the top inset.
     * Returning the insets unconsumed lets them reach the toolbar.
     */
    private static WindowInsetsCompat applyRootInsets(View v, View v2, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(insets.left, 0, insets.right, insets.bottom);
        return windowInsetsCompat;
    }

    /**
     * Moves the toolbar below the status bar, then consumes the insets so its children get none.
     */
    private static WindowInsetsCompat applyToolbarInsets(View v,
                              View v2,
                              WindowInsetsCompat windowInsetsCompat) {
        v.setPadding(0, windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
        return WindowInsetsCompat.CONSUMED;
    }

    // Screen layout changed.
    private void onCanvasLayout() {
        if (firstLayout) {
            firstLayout = false;
            viewWidth = canvasContainer.getWidth();
            viewHeight = canvasContainer.getHeight();
            resizeCanvas(imageWidth, imageHeight);

        }
    }

    // Font list
    private void loadFonts() {
        // Display names drop the extension, so "Sans.ttf" is listed as "Sans"; each file is loaded
        // from the assets "fonts/" folder. Nothing is added when the asset list is null.
        String[] fontFiles = AssetUtils.getFontFiles();
        if (fontFiles == null) {
            return;
        }
        for (String font : fontFiles) {
            fontNames.add(font.substring(0, font.lastIndexOf('.')));
            fontTypefaces.add(Typeface.createFromAsset(getAssets(), "fonts/" + font));
        }
    }

    private void findViews() {
        glView = findViewById(R.id.gl_view);
        previewImage = findViewById(R.id.image_view_preview);
        stickerView = findViewById(R.id.sticker_view2);
        drawingView = findViewById(R.id.drawing_view);
        overlayImage = findViewById(R.id.image_view_overlay);
        glContainer = findViewById(R.id.container);
        canvasContainer = findViewById(R.id.canvasContainer);

        progressBar = findViewById(R.id.progressBar);
        // editor root layout.
        rootLayout = findViewById(R.id.root_container);

        toolsContainer = findViewById(R.id.tool_constraint_layout);
        bottomContainer = findViewById(R.id.bottom_container);
        // editor tool view
        toolsView = findViewById(R.id.toolsView);
        // Image View
        photoView = findViewById(R.id.image_view_background);
        // detail layout.
        bottomBar = findViewById(R.id.bottom_detail_bar);

        detailLayout = findViewById(R.id.detail_layout);


        // Screen size used to stretch picked backgrounds.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null) {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    private void setupViews() {
        // Clears the filter state again after initData; the saved intensity ends at 1.0 while the
        // working intensity keeps the 0.5 that initData set.
        savedFilterConfig = filterConfig = "";
        savedFilterIntensity = 1.0f;

        // The source image is only requested from this callback, so no image appears until the GL
        // surface exists.
        glView.setSurfaceCreatedCallback(() -> onSurfaceCreated());

        setupStickerView();
        drawingView.setUndoAndRedoEnable(false);
        bottomBar.setActionVisible(true);
        bottomBar.setOnBottomDetailBarClickListener(bottomBarListener);


        toolsView.setOnPhotoEditorToolsClickListener(this);


        // Tool fragments are created once and reused across openings; only the text fragment is
        // rebuilt per sticker.
        brushFragment = BrushFragment.newInstance();
        overlayFragment = OverlayFragment.newInstance();
        filterFragment = FilterFragment.newInstance();
        transformFragment = TransformFragment.newInstance();
        stickerFragment = StickerFragment.newInstance();
        ratioFragment = RatioFragment.newInstance(false);
        ratioFragment.setSelectedRatio(1);
    }


    // init sticker view icons and listeners
    private void setupStickerView() {
        // Sets up four corner controls (delete, zoom, flip, edit), each with its own position
        // value.
        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(this, com.xiaopo.flying.sticker.R.drawable.sticker_ic_close_white_18dp),
                0);
        deleteIcon.setIconEvent(new com.xiaopo.flying.sticker.DeleteIconEvent());

        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(this, com.xiaopo.flying.sticker.R.drawable.sticker_ic_scale_white_18dp),
                3);
        zoomIcon.setIconEvent(new com.xiaopo.flying.sticker.ZoomIconEvent());

        BitmapStickerIcon flipIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(this, com.xiaopo.flying.sticker.R.drawable.sticker_ic_flip_white_18dp),
                1);
        flipIcon.setIconEvent(new com.xiaopo.flying.sticker.FlipHorizontallyEvent());

        BitmapStickerIcon editIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(this, R.drawable.ic_sticker_edit),
                2);
        // Releasing the edit control opens the text or sticker tool for the selected sticker, but
        // only when no tool is already open.
        editIcon.setIconEvent(new StickerIconEvent() {
            @Override
            public void onActionDown(StickerView view, MotionEvent event) {
            }

            @Override
            public void onActionUp(StickerView view, MotionEvent event) {
                Sticker currentSticker = view.getCurrentSticker();

                if (currentTool == null) {
                    if (currentSticker instanceof TextSticker) {
                        currentTool = ToolType.TEXT_TYPE;
                        bottomBar.setTitle(R.string.text);
                        hasChanges = false;
                        textFragment = TextFragment.newInstance(new TextInfo((TextSticker) currentSticker));
                        showFragment(textFragment);

                        detailLayout.setVisibility(View.GONE);
                        showToolPanel(true);
                    } else if (currentSticker instanceof DrawableSticker) {
                        currentTool = ToolType.STICKER_TYPE;
                        bottomBar.setTitle(R.string.tool_sticker);
                        hasChanges = false;
                        showFragment(stickerFragment);

                        detailLayout.setVisibility(View.GONE);
                        showToolPanel(true);
                        // Passes the drawable's raw 0..255 alpha to the sticker panel.
                        stickerFragment.setAlphaValue(currentSticker.getDrawable().getAlpha());
                    }
                }
            }

            @Override
            public void onActionMove(StickerView view, MotionEvent event) {
            }
        });

        stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon, editIcon));
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        // Touches go to the stickers, not to the views beneath, until the brush tool enables
        // dispatch to the child.
        stickerView.setConstrained(true);
        stickerView.setDispatchToChild(false);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {

            }

            // While the text or sticker tool is open, deleting a sticker goes through the back
            // dispatcher, so the same change check and close happen as for the back key.
            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
                if (currentTool == ToolType.TEXT_TYPE) {
                    PhotoEditorActivity.this.getOnBackPressedDispatcher().onBackPressed();
                } else if (currentTool == ToolType.STICKER_TYPE) {
                    PhotoEditorActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }
            }

            // Tapping empty space closes the open text or sticker tool through the same back path.
            @Override
            public void onBlankAreaTouched() {
                if (currentTool == ToolType.TEXT_TYPE) {
                    PhotoEditorActivity.this.getOnBackPressedDispatcher().onBackPressed();
                } else if (currentTool == ToolType.STICKER_TYPE) {
                    PhotoEditorActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {

            }

            // Unlike the edit control, a click opens the tool even when another tool is already
            // open, replacing currentTool and the fragment.
            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                if (sticker instanceof TextSticker) {
                    currentTool = ToolType.TEXT_TYPE;
                    bottomBar.setTitle(R.string.text);
                    hasChanges = false;
                    textFragment = TextFragment.newInstance(new TextInfo((TextSticker) sticker));
                    showFragment(textFragment);

                    detailLayout.setVisibility(View.GONE);
                    showToolPanel(true);

                } else if (sticker instanceof DrawableSticker) {
                    currentTool = ToolType.STICKER_TYPE;
                    bottomBar.setTitle(R.string.tool_sticker);
                    hasChanges = false;
                    showFragment(stickerFragment);

                    detailLayout.setVisibility(View.GONE);
                    showToolPanel(true);
                    stickerFragment.setAlphaValue(sticker.getDrawable().getAlpha());
                }
            }
        });

    }

    // OpenGLES set with filter config callback
    private void onSurfaceCreated() {
        // Re-applies the working filter at full intensity on every new surface, so a recreated
        // surface shows the same filter.
        glView.setFilterWithConfig(filterConfig);
        glView.setFilterIntensity(1.0f);
        glView.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FIT);

        // The source is loaded once, only after the GL surface exists, so glView can accept the
        // bitmap when showInitialImages runs. A new surface gets the edited source back.
        if (sourceBitmap == null) {
            Point screenDimensions = ImageProcessor.getInstance(this).getScreenSize();
            new Thread(() -> loadSourceBitmap(screenDimensions)).start();
        } else {
            glView.setImageBitmap(sourceBitmap);
        }
    }

    // Load the source bitmap and prepare its working copies
    private void loadSourceBitmap(Point pt) {
        // Runs on a worker thread. Glide decodes the first image no larger than the screen, and
        // every working bitmap starts as its own mutable copy: scaled, edited and backup. The
        // thumbnail feeds filter previews, and the blurred copy seeds both the background fragment
        // and the canvas preview. Failures, out-of-memory included, are only logged and leave all
        // of these null.
        try {
            sourceBitmap = Glide.with(this).asBitmap().load(selectedImages.get(0).uri).submit(pt.x, pt.y).get();

            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                scaledBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

                editedBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                backupBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                baseBitmap = ImageProcessor.getInstance(getApplicationContext()).createThumbnail(sourceBitmap);

                Bitmap filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(sourceBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);

                backgroundFragment = FrameEditorFragment.newInstance(filteredBitmap);
                runOnUiThread(() -> showInitialImages(filteredBitmap));
            }
        } catch (InterruptedException | ExecutionException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    // Set preview bitmap
    private void showInitialImages(Bitmap bitmap) {
        // Hands the decoded source to the GL view and shows the blurred copy as the background.
        glView.setImageBitmap(sourceBitmap);
        previewImage.setImageBitmap(bitmap);
    }

    // Set picked background preview bitmap
    private void showPickedBackground(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }

    // Set background bitmap
    private void showBackgroundBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }


    /**
     * Registers the image callback before any filter can run. With no image extra, it shows a
     * toast and finishes, and onCreate checks isFinishing to stop there. PhotoView loads the image
     * through Glide on its own, separately from the GL path.
     */
    private void initData() {
        CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);

        selectedImages = getIntent().getParcelableArrayListExtra("list_image");
        if (selectedImages == null) {
            Toast.makeText(this, getString(R.string.error_no_image_selected), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Glide.with(this).load(selectedImages.get(0).uri).into(photoView);
        photoView.setMaximumScale(4f);
        photoView.setMinimumScale(0.5f);


        hasChanges = false;

        savedOverlayVisible = false;
        savedOverlay = null;
        savedOverlayAlpha = 0.5f;
        overlayVisible = false;

        savedFilterConfig = "";
        filterConfig = "";
        fontsLoaded = false;
        savedFilterIntensity = 0.5f;
        filterIntensity = 0.5f;


        filterBitmapsBuilt = false;
    }


    private void setupClickListeners() {
        // The ratio and background buttons live outside the tools bar, so they are wired here.
        findViewById(R.id.ratio).setOnClickListener(this::onRatioClick);
        findViewById(R.id.background).setOnClickListener(this::onBackgroundClick);

    }


    // handle window insets
    private void handleInset() {
        View rootView = findViewById(R.id.root_container);
        View toolbar = findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyRootInsets(rootView, v, insets));
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyToolbarInsets(toolbar, v, insets));
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.editor_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    private void onRatioClick(View v) {
        openRatioTool();

    }

    private void onBackgroundClick(View v) {
        openBackgroundTool();
    }

    /**
     * refreshEditor re-renders with the committed filter; the list highlight goes back only when
     * the fragment is attached.
     */
    private void cancelFilter() {
        refreshEditor(false);
        hasChanges = false;
        if (filterFragment.isAdded()) {
            filterFragment.setSelectedPosition(savedFilterPosition);
        }
    }

    /**
     * Passes backupBitmap and the shared transformMatrix to ImageProcessor. The old working bitmap
     * is recycled before it is replaced by a mutable copy of the result. The GL view shows the
     * result, and refreshEditor then renders it with the committed filter.
     */
    private void flip(boolean isVertical) {
        Bitmap bitmap = ImageProcessor.getInstance(this).flip(backupBitmap, isVertical, transformMatrix);
        try {
            editedBitmap.recycle();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        editedBitmap = bitmap.copy(bitmap.getConfig(), true);
        glView.setImageBitmap(bitmap);
        refreshEditor(false);
    }

    /**
     * Same steps as flip, with ImageProcessor's rotate on the same backup bitmap and matrix.
     */
    private void rotate() {
        Bitmap bitmap = ImageProcessor.getInstance(this).rotate(backupBitmap, transformMatrix);
        try {
            editedBitmap.recycle();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        editedBitmap = bitmap.copy(bitmap.getConfig(), true);
        glView.setImageBitmap(bitmap);
        refreshEditor(false);
    }

    /**
     * Does nothing before the source has loaded. Otherwise it rebuilds the working and backup
     * bitmaps from the committed source, and refreshEditor(true) pushes the source back into the
     * GL view.
     */
    private void cancelTransform() {
        if (sourceBitmap == null) {
            return;
        }
        if (editedBitmap != null && !editedBitmap.isRecycled()) {
            try {
                editedBitmap.recycle();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        editedBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        try {
            backupBitmap.recycle();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        backupBitmap = editedBitmap.copy(editedBitmap.getConfig(), true);
        refreshEditor(true);
        hasChanges = false;
    }

    /**
     * A tool must be open: a switch on a null currentTool throws NullPointerException. The brush
     * case gives touches back to the sticker layer and locks undo again. The panel then slides
     * away and currentTool is cleared.
     */
    private void closeTool() {
        if (!fullscreen) {
            detailLayout.setVisibility(View.VISIBLE);
        }
        switch (currentTool) {
            case TEXT_TYPE:
                stickerView.deselectSticker();
                break;
            case STICKER_TYPE:
                stickerFragment.clearSelection();
                break;
            case BRUSH_TYPE:
                drawingView.setDispatch(false);
                drawingView.invalidate();
                stickerView.setDispatchToChild(false);
                drawingView.setUndoAndRedoEnable(false);
                break;
            default:
                break;
        }
        showToolPanel(false);
        currentTool = null;
    }

    /**
     * Commits the working state of the open tool. Brush, ratio and background save nothing here,
     * because their effects are already live on the views.
     */
    private void applyTool() {
        if (currentTool == null) {
            return;
        }
        switch (currentTool) {
            case TEXT_TYPE:
                saveTextState();
                break;
            case TRANSFORM_TYPE:
                saveTransformState();
                break;
            case FILTER_TYPE:
                saveFilterState();
                break;
            case STICKER_TYPE:
                stickerView.deselectSticker();
                break;
            case OVERLAY_TYPE:
                saveOverlayState();
                break;
            default:
                break;
        }
        hasChanges = false;
        closeTool();
    }

    /**
     * The crop screen receives the originally picked uri, not the edited bitmap; its result comes
     * back with code 1000 and goes to loadCroppedImage.
     */
    private void openCrop() {
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(selectedImages.get(0).uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 1000);
    }

    /**
     * runOnUiThread runs at once when called on the main thread, so the text, transform and filter
     * cancels finish before closeTool. For sticker and brush, the view is refreshed and
     * drawingView.undoAll() is called; no sticker is removed here.
     */
    private void discardTool() {
        if (currentTool == null) {
            return;
        }
        switch (currentTool) {
            case TEXT_TYPE:
                runOnUiThread(() -> cancelText());
                break;
            case TRANSFORM_TYPE:
                runOnUiThread(() -> cancelTransform());
                break;
            case FILTER_TYPE:
                runOnUiThread(() -> cancelFilter());
                break;
            case STICKER_TYPE:
            case BRUSH_TYPE:
                refreshEditor(false);
                drawingView.undoAll();
                hasChanges = false;
                break;
            case OVERLAY_TYPE:
                // refreshEditor puts back the saved overlay, visibility and alpha; the working
                // overlay choice goes back to them too.
                refreshEditor(false);
                // Putting back the working overlay fields makes isOverlayChanged report no change
                // the next time the tool opens.
                overlayVisible = savedOverlayVisible;
                currentOverlay = savedOverlay;
                currentOverlayAlpha = savedOverlayAlpha;
                break;
            default:
                break;
        }
        closeTool();
    }


    // Save edit history
    private void saveFilterState() {
        // The list position is stored too, so cancelFilter can restore the highlight.
        savedFilterConfig = filterConfig;
        savedFilterPosition = filterFragment.getSelectedPosition();
        savedFilterIntensity = filterIntensity;
    }


    /**
     * When the overlay is hidden, only the visibility flag is committed, and the last saved
     * overlay and opacity are kept.
     */
    private void saveOverlayState() {
        if (!overlayVisible) {
            savedOverlayVisible = false;
            overlayImage.setVisibility(View.INVISIBLE);
        } else {
            savedOverlayVisible = true;
            savedOverlayAlpha = currentOverlayAlpha;
            savedOverlay = currentOverlay;
            overlayImage.setVisibility(View.VISIBLE);
            overlayImage.setAlpha(savedOverlayAlpha);
            showOverlayImage(savedOverlay);
        }
    }

    /**
     * Text edits are applied to the sticker as they happen, so committing only clears the
     * selection.
     */
    private void saveTextState() {
        stickerView.deselectSticker();

    }


    /**
     * The working bitmap becomes the new committed source, and the backup is rebuilt so the next
     * flip or rotate starts from it.
     */
    private void saveTransformState() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = editedBitmap.copy(editedBitmap.getConfig(), true);
        try {
            backupBitmap.recycle();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        backupBitmap = editedBitmap.copy(editedBitmap.getConfig(), true);
    }

    /**
     * Re-renders and deselects; the text sticker itself keeps its current content.
     */
    private void cancelText() {
        refreshEditor(false);
        hasChanges = false;
    }

    /**
     * Lets a new save start 500 ms after the previous result.
     */
    private void scheduleSaveReset() {
        new Handler(getMainLooper()).postDelayed(this::resetSaving, 500);
    }

    /**
     * Every case sets currentTool, sets a title, clears hasChanges, swaps its fragment into the
     * shared container and slides the panel up. Both bar buttons are shown first; brush, text,
     * ratio and background then hide the left one. The text case adds a new default sticker and
     * builds its fragment around it.
     */
    public void openTool(ToolType toolType) {
        detailLayout.setVisibility(View.GONE);
        bottomBar.setImgLeftVisible(true);
        bottomBar.setImgRightVisible(true);
        switch (toolType) {
            case BRUSH_TYPE:
                bottomBar.setImgLeftVisible(false);
                currentTool = ToolType.BRUSH_TYPE;
                drawingView.setDispatch(true);
                drawingView.invalidate();
                bottomBar.setTitle(R.string.tool_brush);
                stickerView.setDispatchToChild(true);
                drawingView.setUndoAndRedoEnable(true);
                hasChanges = false;
                showFragment(brushFragment);
                showToolPanel(true);

                // Every brush stroke marks the tool as changed, so back then asks to apply.
                drawingView.setOnDrawListener(() -> markChanged());
                break;
            case TEXT_TYPE:
                bottomBar.setImgLeftVisible(false);
                currentTool = ToolType.TEXT_TYPE;
                bottomBar.setTitle(R.string.text);
                hasChanges = false;
                TextSticker textSticker = createTextSticker();
                stickerView.addSticker(textSticker);
                textFragment = TextFragment.newInstance(new TextInfo(textSticker));
                showFragment(textFragment);
                showToolPanel(true);
                break;
            case TRANSFORM_TYPE:
                currentTool = ToolType.TRANSFORM_TYPE;
                bottomBar.setTitle(R.string.tool_transform);
                hasChanges = false;
                showFragment(transformFragment);
                showToolPanel(true);
                break;
            case FILTER_TYPE:
                currentTool = ToolType.FILTER_TYPE;
                bottomBar.setTitle(R.string.tool_filter);
                hasChanges = false;
                showFragment(filterFragment);
                showToolPanel(true);
                break;
            case STICKER_TYPE:
                currentTool = ToolType.STICKER_TYPE;
                bottomBar.setTitle(R.string.tool_sticker);
                hasChanges = false;
                showFragment(stickerFragment);
                showToolPanel(true);
                break;
            case OVERLAY_TYPE:
                currentTool = ToolType.OVERLAY_TYPE;
                bottomBar.setTitle(R.string.overlay);
                hasChanges = false;
                showFragment(overlayFragment);
                showToolPanel(true);
                break;
            case RATIO_TYPE:
                bottomBar.setImgLeftVisible(false);
                currentTool = ToolType.RATIO_TYPE;
                bottomBar.setTitle(R.string.ratio);
                hasChanges = false;
                showFragment(ratioFragment);
                showToolPanel(true);
                break;
            case BACKGROUND_TYPE:
                bottomBar.setImgLeftVisible(false);
                currentTool = ToolType.BACKGROUND_TYPE;
                bottomBar.setTitle(R.string.background);
                hasChanges = false;
                // backgroundFragment stays null until the source image has loaded.
                showFragment(backgroundFragment);
                showToolPanel(true);
                break;
            default:
                break;
        }
    }

    private void resetSaving() {
        saving = false;
    }

    /**
     * Puts the committed state back on screen. It restores the source when asked, applies the
     * saved filter and intensity, and starts an asynchronous render that lands in PhotoView
     * through onEditorRendered. The working filter fields are reset to the saved ones, and the
     * overlay view gets its saved visibility, opacity and image. Render errors are shown to the
     * user.
     */
    private void refreshEditor(boolean resetTransformations) {
        if (resetTransformations) {
            glView.setImageBitmap(sourceBitmap);
        }
        glView.setFilterWithConfig(savedFilterConfig);
        glView.setFilterIntensity(savedFilterIntensity);
        new StringBuilder().append("refreshEditor: ").append(glView.getImageHandler().getResultBitmap());
        try {
            glView.getResultBitmap(
                    PhotoEditorActivity.this::onEditorRendered);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
            showErrorMessage(e.getMessage());
        }
        filterConfig = savedFilterConfig;
        filterIntensity = savedFilterIntensity;
        if (savedOverlayVisible) {
            overlayImage.setVisibility(View.VISIBLE);
            overlayImage.setAlpha(savedOverlayAlpha);
            showOverlayImage(savedOverlay);
        } else {
            overlayImage.setVisibility(View.INVISIBLE);
        }

        stickerView.deselectSticker();
    }

    /**
     * Only one tool fragment lives in the container at a time. Commit failures, such as committing
     * after state was saved, are logged.
     */
    private void showFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default text sticker: centered pink text in the normal style, sized to its content.
     */
    @NonNull
    private TextSticker createTextSticker() {
        TextSticker textSticker = new TextSticker(this);
        textSticker.setText(getString(R.string.default_text));
        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        textSticker.setTextColor(ContextCompat.getColor(this, R.color.pink_400));
        textSticker.setTypefaceStyle(Typeface.NORMAL);
        textSticker.resizeText();
        return textSticker;
    }

    /**
     * A config change counts first. With no filter saved, intensity is ignored. Example: saved ""
     * and current "" give false, while saved "X" and current "X" at intensities 0.5 and 1.0 give
     * true.
     */
    public boolean isFilterChanged() {
        if (!filterConfig.equals(savedFilterConfig)) {
            return true;
        } else if (savedFilterConfig.equals("")) {
            // No filter
            return false;
        }
        return filterIntensity != savedFilterIntensity;
    }

    /**
     * A visibility change counts first; two hidden states are equal whatever overlay they hold.
     * When visible, a different overlay object or a different opacity counts as a change, for
     * example 0.5 against 0.4.
     */
    private boolean isOverlayChanged() {
        if (overlayVisible != savedOverlayVisible) {
            return true;
        } else if (!overlayVisible) {
            return false;
        } else if (currentOverlay != savedOverlay) {
            return true;
        }
        return currentOverlayAlpha != savedOverlayAlpha;
    }


    /**
     * Relies on openTransformTool having created both matrices; a crop always counts as a change.
     */
    public boolean isTransformChanged() {
        if (transformChanged) {
            return true;
        } else {
            return !transformMatrix.equals(savedTransformMatrix);
        }
    }


    private void logToolEvent(String eventName, String screenName) {
        logAnalyticsEvent(eventName, screenName, EVENT_CATEGORY);
    }


    /**
     * Updates only the working overlay fields; the saved ones change when saveOverlayState runs on
     * apply.
     */
    private void showOverlay(Overlay overlay, float opacity) {
        if (overlayImage.getVisibility() != View.VISIBLE) {
            overlayImage.setVisibility(View.VISIBLE);
        }
        showOverlayImage(overlay);
        currentOverlay = overlay;
        currentOverlayAlpha = opacity;
        overlayImage.setAlpha(opacity);
        overlayVisible = true;
    }

    @Override
    public DrawingView getDrawingView() {
        return drawingView;
    }

    /**
     * Each new sticker gets its own fragment, which replaces the one in the container.
     */
    @Override
    public void addTextSticker() {
        TextSticker textSticker = createTextSticker();
        textFragment = TextFragment.newInstance(new TextInfo(textSticker));
        showFragment(textFragment);
        stickerView.addSticker(textSticker);


    }

    /**
     * The new size is kept so leaving fullscreen can resize the canvas again.
     */
    @Override
    public void onImageSizeChanged(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        resizeCanvas(width, height);

    }

    /**
     * Fullscreen fits the container to the edited bitmap and turns off PhotoView dispatch; leaving
     * it restores the size-based layout and dispatch.
     */
    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            detailLayout.setVisibility(View.GONE);
            fitToImage();

            photoView.setDispatch(false);
        } else {
            detailLayout.setVisibility(View.VISIBLE);
            resizeCanvas(imageWidth, imageHeight);

            photoView.setDispatch(true);
        }

    }

    @Override
    public Bitmap renderFilterPreview(String config) {
        // Renders on the thumbnail at full strength, so previews stay cheap.
        return CGENativeLibrary.filterImage_MultipleEffects(baseBitmap, EditorConstants.FILTER_PREFIX + config, 1.0f);
    }

    /**
     * Drops any picked background by copying the source back into scaledBitmap, then re-blurs the
     * preview and resets the fragment's selection.
     */
    @Override
    public void onResetRequested() {
        scaledBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        resetBackgroundPreview();

        // reset background as well
        backgroundFragment.resetBackgroundState();
    }

    private void resetBackgroundPreview() {
        Bitmap filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(sourceBitmap, "#unpack @blur lerp " + blurLevel, 1.0f);
        previewImage.setImageBitmap(filteredBitmap);
    }


    /**
     * Asset stickers come first, then new stickers, then categories stored as JSON. Each stored
     * category takes its icon from the resource array at the same index and falls back to the
     * default icon when the array is shorter. The typed array is recycled once all icons are read.
     */
    @Override
    public List<StickerCategory> loadStickerCategories() {
        List<StickerCategory> stickerCategories = new ArrayList<>();

        StickerCategory assetCategory = AssetUtils.loadAssetStickers(this);
        if (assetCategory != null) {
            stickerCategories.add(assetCategory);
        }
        StickerCategory newStickers = AssetUtils.loadNewStickers(this);
        if (newStickers != null) {
            stickerCategories.add(newStickers);
        }

        if (AppDataStore.hasStickerCategories()) {
            // add stickers from data store.
            List<StickerCategory> cateFromDataStore =
                    new Gson().fromJson(
                            AppDataStore.getStickerCategoriesJson(),
                            new TypeToken<List<StickerCategory>>() {
                            }.getType()
                    );


            TypedArray drawableIdsArray = getResources().obtainTypedArray(R.array.category_drawables);
            for (int i = 0; i < cateFromDataStore.size(); i++) {
                Drawable drawable = ContextCompat.getDrawable(this, drawableIdsArray.getResourceId(i, R.drawable.ic_photo_editor));
                StickerCategory category = cateFromDataStore.get(i);
                category.setDrawable(drawable);
            }
            drawableIdsArray.recycle();
            stickerCategories.addAll(cateFromDataStore);
        }
        return stickerCategories;
    }

    @Override
    public void addSticker(StickerIcon stickerIcon) {
        if (stickerIcon == null) {
            return;
        }
        // Asset stickers and downloaded ones are inserted at once; any other sticker is downloaded
        // first with a progress dialog.
        if (stickerIcon.isFromAssets() || EditorUtils.isStickerDownloaded(this, stickerIcon)) {
            insertSticker(stickerIcon);
        } else {
            EditorUtils.downloadSticker(this, stickerIcon, new DownloadListener() {
                @Override
                public void onSuccess() {
                    // Download callbacks can arrive after the screen closes, so each one returns
                    // early when the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.onDownloadSucceeded();
                    insertSticker(stickerIcon);
                }

                @Override
                public void onFailure(boolean isFailed, String message) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (isFailed) {
                        Toast.makeText(PhotoEditorActivity.this, R.string.message_can_not_download, Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.onDownloadFailed();

                }

                @Override
                public void onProgress(int progress) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.setProgress(progress);

                }

                @Override
                public void onStart() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.show();
                    loadingDialog.setThumbnail(stickerIcon.getThumb());
                    loadingDialog.startLoading();

                }
            });
        }
    }

    /**
     * Returns the 0..255 alpha of a selected drawable sticker, or 255 when a text sticker or no
     * sticker is selected.
     */
    @Override
    public int getStickerAlpha() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof DrawableSticker) {
            return sticker.getDrawable().getAlpha();
        }
        return 255;
    }

    /**
     * Turns a 0..100 percentage into 0..255; 50 gives 127, because 127.5 is truncated.
     */
    @Override
    public void setStickerAlpha(int alpha) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker == null) {
            return;
        }
        if (sticker instanceof DrawableSticker) {
            ((DrawableSticker) sticker).setAlpha((int) (alpha * 255f / 100f));
            stickerView.invalidate();
        }
    }


    /**
     * A freshly applied overlay reuses the current working opacity until the panel sends a new
     * one.
     */
    @Override
    public void onOverlayApplied(Overlay overlay) {
        // The panel sends the opacity right after the overlay. After a download, the fragment is
        // also told which overlay to refresh, since its selection may have been cleared meanwhile.
        if (EditorUtils.isOverlayDownloaded(this, overlay)) {
            showOverlay(overlay, currentOverlayAlpha);
        } else {
            EditorUtils.downloadOverlay(this, overlay, new DownloadListener() {
                @Override
                public void onSuccess() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.onDownloadSucceeded();
                    showOverlay(overlay, currentOverlayAlpha);
                    overlayFragment.refreshOverlay(overlay);
                }

                @Override
                public void onFailure(boolean isFailed, String message) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (isFailed) {
                        Toast.makeText(PhotoEditorActivity.this, R.string.message_can_not_download, Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.onDownloadFailed();

                }

                @Override
                public void onProgress(int progress) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.setProgress(progress);

                }

                @Override
                public void onStart() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.show();
                    loadingDialog.setThumbnail(overlay.getThumb());
                    loadingDialog.startLoading();

                }
            });
        }

    }

    /**
     * Only hides the working overlay; the hidden state is committed if the tool is applied.
     */
    @Override
    public void onClear() {
        if (overlayImage.getVisibility() == View.VISIBLE) {
            overlayImage.setVisibility(View.GONE);
        }
        overlayVisible = false;
    }

    /**
     * Maps the 0..100 slider to a 0..1 opacity, so 40 becomes 0.4.
     */
    @Override
    public void onOpacityChanged(int value) {
        currentOverlayAlpha = value * 1.0f / 100f;
        overlayImage.setAlpha(currentOverlayAlpha);
    }


    /**
     * An item with no bitmap name is a built-in config and applies at once; otherwise its bitmap
     * must be downloaded before applying.
     */
    @Override
    public void selectFilter(FilterItem filterItem, int position) {
        if (filterFragment.isAdded()) {
            filterFragment.setSelectedPosition(position);
        }
        if (TextUtils.isEmpty(filterItem.getNameBitmap())) {
            applyFilter(filterItem);
        } else {
            if (EditorUtils.isFilterDownloaded(this, filterItem)) {
                applyFilter(filterItem);
            } else {
                EditorUtils.downloadFilter(this, filterItem, new DownloadListener() {
                    @Override
                    public void onFailure(boolean isFailed, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (isFailed) {
                            Toast.makeText(PhotoEditorActivity.this, R.string.message_can_not_download, Toast.LENGTH_SHORT).show();
                        }
                        loadingDialog.onDownloadFailed();

                    }

                    @Override
                    public void onProgress(int progress) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        loadingDialog.setProgress(progress);

                    }

                    @Override
                    public void onStart() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        loadingDialog.show();
                        loadingDialog.setThumbnail(filterItem.getThumbnail());
                        loadingDialog.startLoading();
                    }

                    @Override
                    public void onSuccess() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        loadingDialog.onDownloadSucceeded();
                        // The fragment is told first, so its list can show the item as downloaded
                        // before the render starts.
                        filterFragment.onFilterDownloaded(position);
                        applyFilter(filterItem);
                    }
                });
            }
        }

    }


    /**
     * Crop opens a separate screen; flips and rotation act on the backup bitmap at once.
     */
    @Override
    public void onEditAction(EditAction editAction) {
        switch (editAction) {
            case CROP:
                openCrop();
                break;
            case FLIP_HORIZONTAL:
                flip(false);
                break;
            case FLIP_VERTICAL:
                flip(true);
                break;
            case ROTATE:
                rotate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackgroundRequested() {
        // Opens the album picker; the result arrives under REQUEST_PICK_IMAGES.
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, REQUEST_PICK_IMAGES);

    }

    @Override
    public void openBackgroundColorPicker() {
        ColorPickerDialogBuilder.with(this)
            .setTitle(R.string.select_color)
            .initialColor(Color.WHITE)
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(R.string.ok, this::onBackgroundColorPicked)
            .setNegativeButton(R.string.cancel, PhotoEditorActivity::cancelDialog)
            .build()
            .show();
    }

    @Override
    public void onBackgroundSelected(Background background) {

        // Downloaded backgrounds apply at once; others are fetched first with a progress dialog.
        if (EditorUtils.isBackgroundDownloaded(this, background)) {
            applyBackground(background);
        } else {
            EditorUtils.downloadBackground(this, background, new DownloadListener() {
                @Override
                public void onSuccess() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.onDownloadSucceeded();
                    applyBackground(background);


                    // applyBackground resets the fragment's selection, so the downloaded
                    // background is marked again afterwards.
                    backgroundFragment.setSelectedBackground(background);
                }

                @Override
                public void onFailure(boolean isFailed, String message) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (isFailed) {
                        Toast.makeText(PhotoEditorActivity.this, R.string.message_can_not_download, Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.onDownloadFailed();

                }

                @Override
                public void onProgress(int progress) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.setProgress(progress);

                }

                @Override
                public void onStart() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadingDialog.show();
                    loadingDialog.setThumbnail(background.getThumb());
                    loadingDialog.startLoading();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked background loads on a worker thread, and the fragment's selection is cleared at
        // the same time.
        if (requestCode == REQUEST_PICK_IMAGES) {
            if (resultCode == RESULT_OK && data != null) {
                List<Image> images = data.getParcelableArrayListExtra("images");
                if (images.size() > 0) {
                    new Thread(() -> loadPickedBackground(images)).start();

                    if (backgroundFragment != null) {
                        backgroundFragment.resetBackgroundState();
                    }
                }
            }
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                loadCroppedImage(data.getData());
            }
        }

    }

    /**
     * Glide decodes the cropped image no larger than the screen and calls the listener on the main
     * thread. Working and backup bitmaps become ARGB_8888 copies, and transformChanged marks the
     * change; the committed source changes only on apply. Returning true means Glide does no more
     * with the bitmap.
     */
    private void loadCroppedImage(Uri resultUri) {
        if (resultUri == null) {
            Toast.makeText(this, R.string.error_can_not_get_image_file, Toast.LENGTH_SHORT).show();
            return;
        }
        final Point pt = ImageProcessor.getInstance(this).getScreenSize();
        Glide.with(this).asBitmap()
                .load(resultUri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource,
                                     Object model,
                                     Target<Bitmap> target, DataSource dataSource,
                                     boolean isFirstResource) {
                        new StringBuilder().append("onResourceReady: ").append(resource.getConfig().name());
                        if (editedBitmap != null && !editedBitmap.isRecycled()) {
                            try {
                                editedBitmap.recycle();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                        editedBitmap = resource.copy(Bitmap.Config.ARGB_8888, true);
                        if (backupBitmap != null && !backupBitmap.isRecycled()) {
                            try {
                                backupBitmap.recycle();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                        backupBitmap = resource.copy(Bitmap.Config.ARGB_8888, true);
                        transformChanged = true;
                        glView.setImageBitmap(editedBitmap);
                        refreshEditor(false);
                        return true;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Toast.makeText(PhotoEditorActivity.this, R.string.error_can_not_get_image_file, Toast.LENGTH_SHORT).show();
                        // Returning false leaves Glide's normal failure handling in place after
                        // the toast.
                        return false;
                    }
                }).submit(pt.x, pt.y);

    }

    /**
     * The fragment's selection resets right away, before the worker thread has finished loading.
     */
    private void applyBackground(Background background) {
        new Thread(() -> loadBackground(background)).start();

        backgroundFragment.resetBackgroundState();
    }

    // Slide the tool panel in or out
    private void showToolPanel(boolean show) {
        toolsConstraints.clone(toolsContainer);
        if (show) {
            toolsConstraints.clear(bottomContainer.getId(), ConstraintSet.TOP);
            toolsConstraints.connect(bottomContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        } else {
            toolsConstraints.clear(bottomContainer.getId(), ConstraintSet.BOTTOM);
            toolsConstraints.connect(bottomContainer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }
        TransitionManager.beginDelayedTransition(toolsContainer, createTransition());
        toolsConstraints.applyTo(toolsContainer);
    }

    /**
     * 350 ms bounds change with a slight anticipate-and-overshoot, tension 0.5.
     */
    private static Transition createTransition() {
        Transition transition = new ChangeBounds();
        transition.setDuration(350);
        transition.setInterpolator(new AnticipateOvershootInterpolator(0.5f));
        return transition;
    }


    /**
     * Works only on a selected text sticker; a background color of 0 starts the picker at white.
     */
    @Override
    public void openStickerColorPicker() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();

        int backgroundColor = textSticker.getBackgroundColor();
        if (backgroundColor == 0) {
            backgroundColor = Color.WHITE;
        }
        ColorPickerDialogBuilder.with(this)
            .setTitle(R.string.select_color)
            .initialColor(backgroundColor)
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyTextBackgroundColor(textSticker, dialog, selectedColor, allColors))
            .setNegativeButton(R.string.cancel, (dialog, which) -> onBackgroundColorCanceled(dialog, which))
            .build()
            .show();
    }


    /**
     * Clears the bitmap so the plain color shows through, and drops the fragment's background
     * selection.
     */
    @Override
    public void onBackgroundColorSelected(String selectedColor) {
        previewImage.setImageBitmap(null);
        previewImage.setBackgroundColor(Color.parseColor(selectedColor));
        backgroundFragment.clearBackgroundSelection();
    }

    @Override
    public void toggleStrikeThrough() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        // XOR toggles the flag, so a second press restores the previous style; each style toggle
        // resizes the sticker to fit.
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void toggleUnderline() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }


    @Override
    public void toggleBold() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.FAKE_BOLD_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void toggleItalic() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        // Typeface.NORMAL is 0 and ITALIC is 2, so NORMAL XOR ITALIC gives 2, and a second toggle
        // gives 0 again.
        textSticker.setTypefaceStyle(textSticker.getTypefaceStyle() ^ Typeface.ITALIC);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void setStickerAlignment(Layout.Alignment alignment) {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setTextAlign(alignment);
        textSticker.resizeText();
        stickerView.invalidate();

    }

    /**
     * Ignored unless a text sticker is selected; the sticker is resized to fit the new text.
     */
    @Override
    public void setStickerText(String text) {
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker == null) {
            return;
        }
        if (!(currentSticker instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) currentSticker;
        textSticker.setText(text);
        textSticker.resizeText();
        stickerView.invalidate();
    }


    @Override
    public void onBrushCanceled() {

    }

    /**
     * Two fresh, equal matrices mean the tool reports no change until a flip, rotate or crop.
     */
    @Override
    public void openTransformTool() {
        transformMatrix = new Matrix();
        savedTransformMatrix = new Matrix();
        transformChanged = false;

        openTool(ToolType.TRANSFORM_TYPE);
        logToolEvent("tool_transform", "Tool Transform");


    }

    @Override
    public void openFilterTool() {
        openTool(ToolType.FILTER_TYPE);
        logToolEvent("tool_filter", "Tool Filter");
    }

    @Override
    public void openTextTool() {
        openTool(ToolType.TEXT_TYPE);
        logToolEvent("tool_text", "Tool Text");
    }

    @Override
    public void openBrushTool() {
        openTool(ToolType.BRUSH_TYPE);
        logToolEvent("tool_brush", "Tool Brush");
    }

    @Override
    public void openStickerTool() {
        openTool(ToolType.STICKER_TYPE);
        logToolEvent("tool_sticker", "Tool Sticker");
    }

    @Override
    public void openOverlayTool() {
        openTool(ToolType.OVERLAY_TYPE);
        logToolEvent("tool_overlay", "Tool Overlay");

    }

    private void openBackgroundTool() {
        openTool(ToolType.BACKGROUND_TYPE);
        logToolEvent("tool_background", "Tool Background");

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Fits the container to the edited bitmap's aspect ratio. Example: a 4000x3000 bitmap (1.33)
     * in a 1080x1500 view (0.72) gives width 1080 and height 1080*3000/4000 = 810.
     */
    private void fitToImage() {
        if (editedBitmap == null) {
            return;
        }
        photoView.setScale(1f);
        // fit the container to the edited bitmap's aspect ratio
        float width = editedBitmap.getWidth(), height = editedBitmap.getHeight();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) glContainer.getLayoutParams();
        if (width / height >= (viewWidth * 1.0f / viewHeight)) {
            layoutParams.width = viewWidth;
            layoutParams.height = (int) (viewWidth * height / width);
        } else {
            layoutParams.height = viewHeight;
            layoutParams.width = (int) (viewHeight * width / height);
        }
        glContainer.setLayoutParams(layoutParams);
    }

    // Detect whether the current tool changed anything
    private void detectChanges(ToolType toolType) {
        switch (toolType) {
            case TRANSFORM_TYPE:
                hasChanges = isTransformChanged();
                break;
            case FILTER_TYPE:
                hasChanges = isFilterChanged();
                break;
            case OVERLAY_TYPE:
                hasChanges = isOverlayChanged();
                break;
            default:
                break;
        }
    }


    /**
     * A null render leaves the previous image but still hides the spinner.
     */
    private void showFilterResult(Bitmap bitmap) {
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void onFilterRendered(Bitmap bitmap) {
        runOnUiThread(() -> showFilterResult(bitmap));
    }

    /**
     * Downloaded filters use the prefix plus the bitmap name as their config. The working
     * intensity resets to 1.0. The committed source is set again, so the filter never stacks on an
     * earlier one, and the render finishes asynchronously in onFilterRendered.
     */
    private void applyFilter(FilterItem filterItem) {
        progressBar.setVisibility(View.VISIBLE);
        filterConfig = TextUtils.isEmpty(filterItem.getNameBitmap()) ? filterItem.getConfig() :
                EditorConstants.FILTER_PREFIX + filterItem.getNameBitmap();
        new StringBuilder().append("filter: ").append(filterConfig);
        glView.setImageBitmap(sourceBitmap);
        glView.setFilterWithConfig(filterConfig);
        filterIntensity = 1.0f;
        glView.setFilterIntensity(1.0f);
        try {
            glView.getResultBitmap(PhotoEditorActivity.this::onFilterRendered);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
            showErrorMessage(e.getMessage());
        }
    }

    /**
     * Integer math. Example: a 3x4 image (0.75) in a 1080x1500 view (0.72) gives width 1080 and
     * height 1080*4/3 = 1440.
     */
    private void resizeCanvas(int imageWidth, int imageHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) glContainer.getLayoutParams();
        if (imageWidth * 1.0f / imageHeight >= viewWidth * 1.0f / viewHeight) {
            layoutParams.width = viewWidth;
            layoutParams.height = viewWidth * imageHeight / imageWidth;
        } else {
            layoutParams.width = imageWidth * viewHeight / imageHeight;
            layoutParams.height = viewHeight;
        }
        glContainer.setLayoutParams(layoutParams);
    }

    /**
     * In fullscreen the container is refit to the new bitmap; otherwise the stored zoom is applied
     * again.
     */
    private void showRenderedBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            new StringBuilder().append("refreshEditor: ").append(bitmap);
            photoView.setImageBitmap(bitmap);
        }
        if (fullscreen) {
            fitToImage();
        } else {
            // keep scale, only recalc width, height.
            photoView.setScale(currentScale);
        }
    }

    private void onScaleChanged(float scale, float focusX, float focusY) {
        currentScale = scale;
    }

    /**
     * The GL view can return its render off the main thread, so the view update is posted to it.
     */
    private void onEditorRendered(Bitmap bitmap) {
        runOnUiThread(() -> showRenderedBitmap(bitmap));
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onBrushColorCanceled(DialogInterface dialog, int which) {

    }

    private static void onFontCanceled(DialogInterface dialog, int which) {

    }


    private static void onTextColorCanceled(DialogInterface dialog, int which) {

    }

    private static void onBackgroundColorCanceled(DialogInterface dialog, int which) {

    }

    /**
     * Only brush strokes call this, through the listener installed when the brush tool opens.
     */
    private void markChanged() {
        if (!hasChanges) {
            hasChanges = true;
        }
    }

    private static void onFontPreview(Typeface typeface) {

    }


    /**
     * Does nothing when no font was chosen; otherwise it sets the typeface on the sticker the
     * picker was opened for.
     */
    private void applyFont(FontDialog fontDialog,
                           TextSticker textSticker,
                           DialogInterface dialog,
                           int which) {
        Typeface typeface = fontDialog.getSelectedTypeface();
        if (typeface == null) {
            return;
        }
        textSticker.setTypeface(typeface);
        stickerView.invalidate();
    }


    /**
     * Asset stickers are read from the assets folder, and downloaded ones from their stored path.
     * Load errors are logged and nothing is added.
     */
    private void insertSticker(StickerIcon stickerIcon) {
        DrawableSticker sticker = null;
        if (stickerIcon.isFromAssets()) {
            try (InputStream in = getAssets().open(stickerIcon.getFull())) {
                sticker = new DrawableSticker(Drawable.createFromStream(in, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                sticker =
                        new DrawableSticker(Drawable.createFromPath(EditorUtils.getStickerPath(this, stickerIcon)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (sticker != null) {
            stickerView.addSticker(sticker);
        }
    }

    private static void applyBrushColor(BrushSettings brushSettings,
                          DialogInterface dialog,
                          int selectedColor,
                          Integer[] allColors) {
        // "selectedColor" holds the colour chosen in the picker, not a button index.
        brushSettings.setColor(selectedColor);
    }

    /**
     * Selects the brush, then sets the fragment's slider from its size as size/2*100, so a 0.5
     * size shows as 25.
     */
    @Override
    public void setBrushWidth(int value) {
        BrushSettings brushSettings = drawingView.getBrushSettings();
        brushSettings.setSelectedBrush(value);
        float brushWidth = brushSettings.getSelectedBrushSize();
        int progress = (int) (brushWidth / 2 * 100);
        brushFragment.setBrushWidthProgress(progress);
    }

    @Override
    public void setBrushSize(int value) {
        BrushSettings brushSettings = drawingView.getBrushSettings();
        // Inverse of the slider mapping in setBrushWidth: 0..100 becomes a size of 0..2, so 25
        // gives 0.5.
        brushSettings.setSelectedBrushSize(value / 100f * 2f);
    }

    @Override
    public void openBrushColorPicker() {
        BrushSettings brushSettings = drawingView.getBrushSettings();

        ColorPickerDialogBuilder.with(this)
            .setTitle(R.string.select_color)
            .initialColor(brushSettings.getColor())
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyBrushColor(brushSettings, dialog, selectedColor, allColors))
            .setNegativeButton(R.string.cancel, (dialog, which) -> onBrushColorCanceled(dialog, which))
            .build()
            .show();
    }

    /**
     * Fonts are read from assets on the first opening only; later openings reuse both lists.
     */
    @Override
    public void openFontPicker() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        if (!fontsLoaded) {
            loadFonts();
            fontsLoaded = true;
        }

        FontDialog fontDialog = new FontDialog(this);
        fontDialog.setTitle(R.string.select_font);
        fontDialog.setFonts(fontNames, fontTypefaces)
            .setOnFontSelectedListener(PhotoEditorActivity::onFontPreview)
            .setNegativeButton(R.string.cancel, (dialog, which) -> onFontCanceled(dialog, which))
            .setPositiveButton(R.string.ok, (dialog, which) -> this.applyFont(fontDialog, textSticker, dialog, which));
        fontDialog.create().show();
    }

    private void showIntensityResult(Bitmap bitmap) {
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void onIntensityRendered(Bitmap bitmap) {
        runOnUiThread(() -> showIntensityResult(bitmap));
    }

    /**
     * Builds every preview on the first call only; later calls return the cached list whatever
     * items they are given.
     */
    @Override
    public List<Bitmap> buildFilterPreviews(List<FilterItem> filterItems) {
        if (!filterBitmapsBuilt) {
            for (int i = 0; i < filterItems.size(); i++) {
                String config = TextUtils.isEmpty(filterItems.get(i).getNameBitmap()) ? filterItems.get(i).getConfig() :
                        EditorConstants.FILTER_PREFIX + filterItems.get(i).getNameBitmap();
                Bitmap filterBitmap = CGENativeLibrary.filterImage_MultipleEffects(baseBitmap, config, 1.0f);
                filterBitmaps.add(filterBitmap);
            }
            filterBitmapsBuilt = true;
        }
        return filterBitmaps;
    }

    /**
     * Maps 0..100 to 0..1, so 75 becomes 0.75, and re-renders the committed source with the
     * working filter.
     */
    @Override
    public void applyFilterIntensity(int intensity) {
        filterIntensity = intensity / 100f;

        progressBar.setVisibility(View.VISIBLE);
        glView.setImageBitmap(sourceBitmap);
        glView.setFilterWithConfig(filterConfig);
        glView.setFilterIntensity(filterIntensity);
        try {
            glView.getResultBitmap(PhotoEditorActivity.this::onIntensityRendered);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
            showErrorMessage(e.getMessage());
        }
    }

    /**
     * selectedColor is the colour chosen in the picker. The fragment is updated only while it is
     * attached.
     */
    private void applyTextBackgroundColor(TextSticker textSticker,
                          DialogInterface dialog,
                          int selectedColor,
                          Integer[] allColors) {
        textSticker.setBackgroundColor(selectedColor);
        stickerView.invalidate();
        if (textFragment != null && textFragment.isAdded()) {
            textFragment.updateBackgroundColor(selectedColor);
        }
    }

    /**
     * Colors the sticker and mirrors the choice in the text panel.
     */
    private void applyTextColor(TextSticker textSticker,
                          DialogInterface dialog,
                          int selectedColor,
                          Integer[] allColors) {
        textSticker.setTextColor(selectedColor);
        stickerView.invalidate();
        textFragment.updateTextColor(selectedColor);
    }

    /**
     * Apply commits and closes, discard restores and closes, and cancel leaves the tool open.
     */
    private void showApplyChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning).setMessage(R.string.message_apply_changes)
            .setPositiveButton(R.string.apply, (dialog, which) -> onApplyClicked(dialog, which))
            .setNegativeButton(R.string.discard, (dialog, which) -> onDiscardClicked(dialog, which))
            .setNeutralButton(R.string.cancel, PhotoEditorActivity::onCancelClicked);
        builder.create().show();
    }

    /**
     * Deselects first so no selection frame is drawn into the saved output. On Android Q and
     * later, glContainer goes to the gallery through the content resolver; on older versions it is
     * written to a file path. The share screen is looked up by class name and, if that fails, the
     * failure dialog is shown. Both outcomes clear the saving flag after a delay.
     */
    private void saveImage() {
        if (saving) {
            // prevent double save
            return;
        }
        saving = true;
        stickerView.deselectSticker();

        SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                Toast.makeText(PhotoEditorActivity.this, R.string.photo_editor_save_successfully, Toast.LENGTH_SHORT).show();
                try {
                    Intent intent = new Intent(PhotoEditorActivity.this,
                            Class.forName("com.solvenor.catcamera.ShareActivity"));
                    intent.putExtra("image_path", uri.toString());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PhotoEditorActivity.this.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    showSaveFailedDialog();
                }

                scheduleSaveReset();

            }

            @Override
            public void onSaveFailed() {
                showSaveFailedDialog();

                scheduleSaveReset();

            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EditorUtils.saveToGallery(getContentResolver(), glContainer, 100, saveCallback);
        } else {
            String path = EditorUtils.createOutputPath();
            EditorUtils.saveToFile(glContainer, path, 100, saveCallback);


        }

    }

    private static void onCancelClicked(DialogInterface dialog, int which) {

    }


    private void onDiscardClicked(DialogInterface dialog, int which) {
        discardTool();
    }


    private void onApplyClicked(DialogInterface dialog, int which) {
        applyTool();
    }

    /**
     * The mask drops the alpha byte, so 0x80FF0000 becomes "#FF0000", which parses as opaque red.
     */
    private void onBackgroundColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        String hexColor = String.format("#%06X", (0xFFFFFF & selectedColor));
        previewImage.setImageBitmap(null);
        previewImage.setBackgroundColor(Color.parseColor(hexColor));
        backgroundFragment.clearBackgroundSelection();
    }

    private void openRatioTool() {
        openTool(ToolType.RATIO_TYPE);
        logToolEvent("tool_ratio", "Tool Ratio");
    }

    /**
     * The spinner is built and started once. Glide is skipped after destruction, since it cannot
     * load into a destroyed activity.
     */
    private void showOverlayImage(Overlay overlay) {
        if (loadingDrawable == null) {
            loadingDrawable = new CircularProgressDrawable(this);
            loadingDrawable.setColorSchemeColors(getResources().getColor(R.color.pink_400));
            loadingDrawable.setStrokeWidth(10f);
            loadingDrawable.setCenterRadius(30f);
            loadingDrawable.start();
        }

        String overlayPath = EditorUtils.getOverlayPath(this, overlay);
        if (!this.isDestroyed()) {
            Glide.with(this)
                    .load(overlayPath)
                    .apply(new RequestOptions().placeholder(loadingDrawable))
                    .into(overlayImage);
        }
    }

    /**
     * Opens a color picker that starts at the selected text sticker's text color.
     */
    @Override
    public void openTextColorPicker() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker)) {
            return;
        }
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        if (textSticker == null) {
            return;
        }
        ColorPickerDialogBuilder.with(this)
            .setTitle(R.string.select_color)
            .initialColor(textSticker.getTextColor())
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyTextColor(textSticker, dialog, selectedColor, allColors))
            .setNegativeButton(R.string.cancel, (dialog, which) -> onTextColorCanceled(dialog, which))
            .build()
            .show();
    }

    /**
     * Skipped when the activity is closing, because a dialog needs a live window.
     */
    private void showSaveFailedDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.message_photo_editor_can_not_save);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_editor, menu);
        return true;
    }

    /**
     * The toolbar's up arrow follows the same path as the back key, and save starts saveImage.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (menuItemId == R.id.action_save) {
            saveImage();
        }
        return true;
    }
}
