/*
 * Hosts the collage editor. It decodes the picked photos into bitmaps on worker threads, lays them
 * out in a SquarePuzzleView, and lets tool panels change the layout, borders, corners,
 * backgrounds, overlays, stickers, text and filters before the whole puzzle container is saved. A
 * single photo is handled as a two-piece puzzle, with a blurred copy as piece 0 and the photo
 * itself as piece 1, so uris and pieceBitmaps both start with two entries in that mode. toolType
 * records which detail panel is open: tool clicks set it, swap a fragment into the tool container
 * and slide the panels, and apply, discard or back reset it to UNKNOWN. Filters run one image at a
 * time through the hidden GL view, and each result callback starts the next index until the last
 * uri is done.
 */
package com.solvenor.catcamera.collage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.solvenor.catcamera.CropImageActivity;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.filters.FilterItemListener;
import com.solvenor.catcamera.adapter.filters.FilterViewHolder;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.collage.custom.CustomShapeLayout;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.commom.ImageProcessor;
import com.solvenor.catcamera.frame.ColorSelectFragment;
import com.solvenor.catcamera.frame.FrameEditorFragment;
import com.solvenor.catcamera.frame.EffectActivity;
import com.solvenor.catcamera.frame.OverlayFragment;
import com.solvenor.catcamera.frame.StickerFragment;
import com.solvenor.catcamera.frame.ToolType;
import com.solvenor.catcamera.frame.models.Background;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.freestyle.FilterAllFragment;
import com.solvenor.catcamera.photoeditor.TextFragment;
import com.solvenor.catcamera.photoeditor.TextInfo;
import com.solvenor.catcamera.utils.BitmapUtils;
import com.solvenor.catcamera.utils.EditorUtils;
import com.solvenor.catcamera.utils.AssetUtils;
import com.solvenor.catcamera.utils.SaveCallback;
import com.solvenor.catcamera.utils.UriPathUtils;
import com.solvenor.catcamera.widget.BottomDetailBar;
import com.solvenor.catcamera.widget.CollageToolsView;
import com.solvenor.catcamera.widget.FontDialog;
import com.solvenor.catcamera.widget.ImageDetailToolsView;
import com.solvenor.catcamera.widget.LoadingDialog;
import com.xiaopo.flying.puzzle.PuzzleLayout;
import com.xiaopo.flying.puzzle.PuzzlePiece;
import com.xiaopo.flying.puzzle.SquarePuzzleView;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.ImageGLSurfaceView;

import download.DownloadListener;

/**
 * Every implemented listener is a callback from a tool view or tool fragment. They all report back
 * here because this activity owns the shared editing state: the layout, the piece bitmaps, the
 * per-image filter configs and the current tool type.
 */
public class CollageActivity extends BaseActivity
        implements CollageToolsView.ToolClickListener,
        BottomDetailBar.BottomBarListener,
        CollageToolsListener.CollageToolsClickListener,
        ImageDetailToolsView.DetailToolsListener,
        OverlayFragment.OverlayListener,
        BorderFragment.BorderFragmentListener,
        CornerFragment.CornerFragmentListener,
        FrameEditorFragment.EditorListener, ColorSelectFragment.ColorSelectListener, StickerFragment.StickerIconListener,
        TextFragment.TextListener, FilterItemListener, FilterAllFragment.FilterAllFragmentListener  {

    /**
     * Used both as the puzzle's starting piece padding and as the border fragment's starting
     * value, so the slider and the view begin in agreement.
     */
    private static final int DEFAULT_PIECE_PADDING = 10;
    private static final float DEFAULT_SHAPE_PADDING = 10f;
    private static final int ZERO_INDEX = 0;
    /**
     * The padding seek bar runs from 0 to 100 and maps linearly onto 0 to this value. The default
     * padding of 10 becomes progress 33, and progress 33 maps back to 9.9.
     */
    private static final float MAX_SHAPE_PADDING = 30.0f;
    /**
     * The radian seek bar starts at progress 70, which yields this value when that bar's max is
     * 100.
     */
    private static final float DEFAULT_RADIAN = 0.7f;
    /**
     * True while the next piece selection should open the per-image tools panel. onPieceSelected
     * clears it, and apply or back re-arms it once the tools panel closes.
     */
    private boolean pendingTools = true;
    private List<Image> images;
    /**
     * Holds one uri per puzzle piece. collectUris duplicates the only uri for a single photo,
     * which keeps indexes 0 and 1 valid for the background and photo pieces.
     */
    private List<Uri> uris = new ArrayList<>();
    /**
     * Holds the bitmaps in puzzle order, and every replace on puzzleView is mirrored here at the
     * same index. In single-photo mode index 0 is the blurred background and index 1 is the photo.
     */
    private List<Bitmap> pieceBitmaps;
    private ConstraintSet constraintSet = new ConstraintSet();
    private ToolType toolType = ToolType.UNKNOWN;
    /**
     * Set to true by every edit. When it is false, back leaves without the save/discard dialog. A
     * successful save followed by the share screen sets it to false.
     */
    private boolean canExit = true;

    /**
     * ALBUM replaces the selected photo. MULTIPLE and SINGLE pick a background for a collage and
     * for a single photo. Crop and effect results come back under the literal codes 1000 and 1001
     * instead.
     */
    private static final int REQUEST_PICK_MULTIPLE = 1202;
    private static final int REQUEST_PICK_SINGLE = 1203;
    private static final int REQUEST_PICK_ALBUM = 1204;

    /**
     * The last blur strength chosen. It is reused each time piece 0 is rebuilt from a new source
     * bitmap.
     */
    private float blurAmount = 1f;

    private boolean isSingleImage;
    /**
     * The current photo piece of a single-image edit. replaceSingleBitmap recycles the previous
     * one, so nothing else should keep drawing an old reference.
     */
    private Bitmap singleBitmap;
    /**
     * The blurred bitmap currently shown as piece 0 in single-photo mode.
     */
    private Bitmap filteredBitmap;
    /**
     * The unblurred input behind piece 0, so that later blur changes re-blur the original and not
     * an already blurred image.
     */
    private Bitmap sourceBitmap;

    private ToolsFragment toolsFragment;

    private static final String EVENT_CATEGORY = "collage_event";

    private FilterAllFragment filterAllFragment;

    private BorderFragment borderFragment;
    private CornerFragment cornerFragment;
    private OverlayFragment overlayFragment;
    private FrameEditorFragment backgroundFragment;
    private ColorSelectFragment shapeColorFragment;
    private StickerFragment stickerFragment;

    private float customRadian = DEFAULT_RADIAN; // radian border
    private float shapePadding = DEFAULT_SHAPE_PADDING; // border

    private boolean fontsLoaded = false;
    private ArrayList<Typeface> fonts = new ArrayList<>();
    private ArrayList<String> fontNames = new ArrayList<>();

    private TextFragment textFragment;

    private LoadingDialog loadingDialog;

    /**
     * One filter config string per image. An empty string means unfiltered, which decides whether
     * a replaced, cropped or effect image goes straight to the puzzle or through the GL view
     * first.
     */
    private List<String> filterConfigs = new ArrayList<>();
    private String currentFilterConfig;
    private ImageGLSurfaceView.QueryResultBitmapCallback onFilterResult;
    private ImageGLSurfaceView.QueryResultBitmapCallback onSingleFilterResult;
    /**
     * The index the filter chain is rendering. It is written on the worker thread before the
     * result is requested and read in applyFilterResult to pick which piece to replace and whether
     * the chain is finished.
     */
    private int currentPosition;
    private float filterIntensity = 1.0f;

    /**
     * The decode bound for Glide loads. Only x is passed, as both width and height, so every photo
     * is loaded within a square of maxSize.x.
     */
    private Point maxSize;
    public CGENativeLibrary.LoadImageCallback loadImageCallback;

    /**
     * The last decoded replacement or cropped bitmap. onSingleFilterResult shows it unfiltered
     * when the GL render comes back blank.
     */
    private Bitmap pendingBitmap;
    private int selectedLayoutIndex = 0;
    private PuzzleLayout puzzleLayout;
    private Toolbar toolbar;
    private ConstraintLayout rootLayout;
    private LinearLayout toolsPanel;
    private CollageToolsView collageTools;
    private BottomDetailBar bottomBar;
    private LinearLayout bottomPanel;
    private SquarePuzzleView puzzleView;
    private ProgressBar loadingBar;
    private ImageView overlayImage;
    private FrameLayout fragmentContainer;
    private ConstraintLayout puzzleContainer;
    private StickerView stickerView;

    private ConstraintLayout singleImageControls;
    private SeekBar radianSeekBar;
    private SeekBar paddingSeekBar;
    /**
     * Tracks onStart/onStop. fillPuzzleWithPieces adds pieces only while it is true.
     */
    private boolean isStarted;

    private ImageGLSurfaceView glView;

    /**
     * Set for the whole filter chain. New filter taps and intensity changes are dropped until the
     * last index finishes or a decode fails.
     */
    private boolean isFilterBusy = false;

    /**
     * Blocks a second export until 500 ms after the previous one has reported success or failure.
     */
    private boolean isExporting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);
        BaseActivity.setFullScreenMode(this, false);
        setupInsets();

        // Reduces the decode bound on large screens. A width of 1440 is halved to 720, while 1080
        // is scaled by two thirds.
        maxSize = ImageProcessor.getInstance(this).getScreenSize();
        if(maxSize.x > 1080) {
            maxSize.x /= 2;
            maxSize.y /= 2;
        } else if(maxSize.x == 1080) {
            // Compound assignment casts the float product back to int, so 1080 × 0.6666667 =
            // 720.00004 truncates to 720 (y is scaled the same way).
            maxSize.x *= 0.6666667f;
            maxSize.y *= 0.6666667f;
        }

        // Must run before setupToolbar and initViews, which use the bound view fields.
        bindViews();
        setupToolbar();

        collageTools.setRatioVisibility(View.GONE);
        collageTools.setOnCollageToolsClickListener(this);
        bottomBar.setOnBottomDetailBarClickListener(this);
        // A single loading dialog is shared by the background, sticker, overlay and filter
        // download flows.
        loadingDialog = new LoadingDialog(this);

        initViews();

        // Back first closes any open detail panel. Only at the top level does it offer save or
        // discard, or leave directly when canExit is false.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!toolType.matchesType(ToolType.UNKNOWN)) {
                    showToolsPanel();
                    // Closing the per-image tools panel also drops the handled piece and re-arms
                    // pendingTools, so the next tap on a piece opens the panel again.
                    if (toolType.matchesType(ToolType.TOOLS_TYPE)) {
                        puzzleView.clearHandling();
                        pendingTools = true;
                    }
                    puzzleView.setTouchEnable(true);
                    toolType = ToolType.UNKNOWN;
                } else {
                    if (canExit) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CollageActivity.this);
                        builder.setTitle(R.string.exit_dialog_title)
                                .setMessage(R.string.exit_dialog_msg)
                                .setPositiveButton(R.string.exit_dialog_save, (dialog, which) -> {
                                    dialog.dismiss();
                                    exportImage();
                                })
                                .setNegativeButton(R.string.exit_dialog_discard, (dialog, which) -> {
                                    dialog.dismiss();
                                    EditorUtils.deleteTempFiles(CollageActivity.this);
                                    finish();
                                })
                                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                        builder.create().show();
                    } else {
                        EditorUtils.deleteTempFiles(CollageActivity.this);
                        // The callback is disabled before the back press is dispatched again, so
                        // the dispatcher falls through to the default handling and finishes,
                        // instead of re-entering this callback.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            }
        });

    }

    /**
     * Returns the insets unchanged, so child views still receive them after the padding is
     * applied.
     */
    private static WindowInsetsCompat applyInsets(View rootView, View toolbarContainer, View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Side and bottom insets go to the root, the top inset to the toolbar container
        rootView.setPadding(bars.left, 0, bars.right, bars.bottom);
        toolbarContainer.setPadding(0, bars.top, 0, 0);
        return insets;
    }


    private void setupInsets() {
        View rootView = findViewById(R.id.root);
        View toolbarContainer = findViewById(R.id.toolbar_container);
        // The listener re-runs on every inset change, for example on rotation or when the system
        // bars change, and each run reapplies the padding.
        ViewCompat.setOnApplyWindowInsetsListener(rootView,
                (v, insets) -> applyInsets(rootView, toolbarContainer, v, insets));
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        toolsPanel = findViewById(R.id.tools_panel);
        collageTools = findViewById(R.id.collage_tools);
        bottomBar = findViewById(R.id.bottom_detail_bar);
        bottomPanel = findViewById(R.id.bottom_panel);
        puzzleView = findViewById(R.id.puzzle);
        loadingBar = findViewById(R.id.loading_bar);
        overlayImage = findViewById(R.id.overlay_image);
        fragmentContainer = findViewById(R.id.tools_content_container);
        puzzleContainer = findViewById(R.id.puzzleContainer);
        stickerView = findViewById(R.id.sticker_view);
        singleImageControls = findViewById(R.id.layout_single_image_options);
        radianSeekBar = findViewById(R.id.radian_seekbar);
        paddingSeekBar = findViewById(R.id.padding_seekbar);
        glView = findViewById(R.id.glSurfaceView);
        toolbar = findViewById(R.id.toolbar);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Starts the overlay fully transparent. Only onOpacityChanged raises its alpha.
     */
    private void initViews() {
        overlayImage.setImageAlpha(0);
        images = getIntent().getParcelableArrayListExtra("list_image");
        // With no images there is nothing to lay out. The activity finishes, and the return skips
        // every setup step that indexes images.
        if (images == null || images.isEmpty()) {
            Log.e("CollageActivity", "No images provided");
            Toast.makeText(this, R.string.notify_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Tightens the decode bound for larger collages: 4 or 5 images decode within 500 px and 6
        // or more within 300 px. Only x changes, because the loads use x for both sides.
        if (images.size() > 5) {
            maxSize.x = 300;
        } else if (images.size() > 3) {
            maxSize.x = 500;
        }

        // Must run before any tool can read the lists. Both collectUris and initFilterConfigs
        // append to the field lists and do not clear them first.
        collectUris(images);
        initFilterConfigs(images);
        filterAllFragment = FilterAllFragment.newInstance();
        toolsFragment = ToolsFragment.newInstance(images.size() == 1);
        borderFragment = BorderFragment.newInstance(DEFAULT_PIECE_PADDING);
        cornerFragment = CornerFragment.newInstance(0);
        overlayFragment = OverlayFragment.newInstance();
        if (!isSingleImage)
            backgroundFragment = FrameEditorFragment.newInstance();
        shapeColorFragment = ColorSelectFragment.newInstance();
        stickerFragment = StickerFragment.newInstance();
        // Single-photo mode shows the radian and padding controls and the shape colour tool.
        isSingleImage = images.size() == 1;
        if (isSingleImage) {
            singleImageControls.setVisibility(View.VISIBLE);
            collageTools.setShapeColorVisibility(View.VISIBLE);
            setupSeekBars();
            // Swapping is disabled because the two pieces are the background and the photo, not
            // interchangeable images.
            puzzleView.setCanSwap(false);
        } else {
            singleImageControls.setVisibility(View.GONE);
            collageTools.setShapeColorVisibility(View.GONE);
        }

        // CGE calls this when a filter config names an image resource, such as a lookup table. The
        // file is read from the app's files directory, and the method returns null when the file
        // is missing or cannot be opened.
        loadImageCallback = new CGENativeLibrary.LoadImageCallback() {
            @Override
            public Bitmap loadImage(String name, Object arg) {
                Log.i("libCGE_java", "Loading file: " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    try (FileInputStream fin = new FileInputStream(file)) {
                        return BitmapFactory.decodeStream(fin);
                    } catch (IOException e) {
                        Log.e("libCGE_java", "Can not open file " + name);
                        return null;
                    }
                }
                return null;
            }

            @Override
            public void loadImageOK(Bitmap bmp, Object arg) {
                try {
                    bmp.recycle();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };

        filterAllFragment.setLoadImageCallback(loadImageCallback);
        // The same callback is registered globally for CGENativeLibrary, so lookups from the GL
        // view and from filterImage_MultipleEffects also resolve through it.
        CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);
        // setupPuzzleLayout starts the piece loading. setupGlView creates the filter result
        // callbacks that the filter chain needs before any filter is applied.
        setupPuzzleLayout();
        setupStickers();
        setupGlView();
    }


    /**
     * Builds uris in image order. A one-image list yields [u, u], giving the background piece and
     * the photo piece each a uri.
     */
    private void collectUris(List<Image> images) {
        if (images == null) return;
        for (int i = 0; i < images.size(); i++) {
            uris.add(images.get(i).uri);
        }
        if (uris.size() == 1) {
            uris.add(images.get(0).uri);
        }
    }

    /**
     * Starts every image with an empty config, meaning no filter.
     */
    private void initFilterConfigs(List<Image> images) {
        if (images == null)
            return;
        for (int i = 0; i < images.size(); i++) {
            filterConfigs.add("");
        }
    }

    /**
     * Without a layout for this image count the editor cannot show anything, so it reports an
     * error and finishes.
     */
    private void setupPuzzleLayout() {
        puzzleLayout = createPuzzleLayout(images.size());
        if (puzzleLayout == null) {
            Log.e("CollageActivity", "Failed to get puzzle layout");
            Toast.makeText(this, R.string.notify_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The current padding and radian are pushed into shape layouts before the view receives the
        // layout.
        if (puzzleLayout instanceof com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout) {
            com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout customPuzzleLayout = (com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout) puzzleLayout;
            customPuzzleLayout.setShapePadding(shapePadding);
            customPuzzleLayout.setRadian(customRadian);
        }
        puzzleView.setPuzzleLayout(puzzleLayout);
        puzzleView.setTouchEnable(true);
        puzzleView.setNeedDrawLine(true);
        puzzleView.setNeedDrawOuterLine(true);
        puzzleView.setPiecePadding(DEFAULT_PIECE_PADDING);
        puzzleView.setPieceRadian(0f);
        // Divider lines are drawn but transparent. Only the selected outline and the handle bars
        // show, in black.
        puzzleView.setLineColor(getResources().getColor(android.R.color.transparent));
        puzzleView.setBackgroundColor(Color.WHITE);
        puzzleView.setSelectedLineColor(Color.BLACK);
        puzzleView.setHandleBarColor(Color.BLACK);
        puzzleView.setAnimateDuration(300);

        puzzleView.setOnPieceSelectedListener((puzzlePiece, position) -> onPieceSelected(puzzlePiece, position));


        // Pieces are added asynchronously, after the layout is already in place.
        loadPieceBitmapsAsync();
    }

    private PuzzleLayout createPuzzleLayout(int imageCount) {
        // Always takes the first layout the factory offers for this image count. An empty list
        // yields null, which setupPuzzleLayout treats as fatal.
        List<PuzzleLayout> layouts = PuzzleLayoutFactory.getPuzzleLayouts(imageCount);
        if (layouts.isEmpty()) {
            Log.e("CollageActivity", "No puzzle layouts available for count: " + imageCount);
            return null;
        }
        return layouts.get(ZERO_INDEX); // Default to first layout
    }

    /**
     * The loading bar is shown here and hidden in fillPuzzleWithPieces once pieces are added.
     */
    private void loadPieceBitmapsAsync() {
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(this::loadPieceBitmaps).start();
    }

    /**
     * Runs on a worker thread. pieceBitmaps is built only on the first call, so later layout
     * changes reuse the cached bitmaps and only refill the puzzle.
     */
    private void loadPieceBitmaps() {
        if (pieceBitmaps == null) {
            pieceBitmaps = new ArrayList<>();

            if(isSingleImage) {
                try {
                    if(singleBitmap != null)
                        try {
                            singleBitmap.recycle();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    // Glide's submit().get() blocks this worker thread until the image is decoded
                    // within a maxSize.x square. An earlier singleBitmap is recycled first.
                    singleBitmap = Glide.with(this).asBitmap().load(images.get(0).uri).submit(maxSize.x, maxSize.x).get();
                    // A mutable copy becomes the unblurred source for piece 0.
                    sourceBitmap = singleBitmap.copy(singleBitmap.getConfig(), true);

                    if(filteredBitmap != null)
                        try {
                            filteredBitmap.recycle();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    // The initial blur strength of 1.0 matches the default blurAmount, so a later
                    // blur change starts from a consistent value.
                    filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(singleBitmap,"#unpack @blur lerp " + 1.0f,1.0f);
                    // Recreates the background fragment with the blurred bitmap as its preview,
                    // which replaces the instance made in initViews.
                    backgroundFragment = FrameEditorFragment.newInstance(filteredBitmap);
                    // Piece 0 is a copy of the blurred bitmap and piece 1 a copy of the photo.
                    // Copies keep the puzzle's bitmaps separate from singleBitmap and
                    // filteredBitmap, which are recycled elsewhere.
                    pieceBitmaps.add(filteredBitmap.copy(filteredBitmap.getConfig(), true));
                    pieceBitmaps.add(singleBitmap.copy(singleBitmap.getConfig(), true));
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            } else {
                // Repeats the image-count thresholds from initViews: 6 or more images use 300 px,
                // 4 or 5 use 500 px.
                int size = maxSize.x;
                if (images.size() > 5) {
                    size = 300;
                } else if (images.size() > 3) {
                    size = 500;
                }
                for (int i = 0; i < images.size(); i++) {
                    try {
                        Bitmap bitmap = Glide.with(this)
                                .asBitmap()
                                .load(images.get(i).uri)
                                .submit(size, size)
                                .get();
                        pieceBitmaps.add(bitmap);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // pieceCount caps the bitmap count at the number of layout areas, and the fill is posted
        // to the UI thread because it touches views.
        int pieceCount = Math.min(pieceBitmaps.size(), puzzleLayout.getAreaCount());
        runOnUiThread(() -> fillPuzzleWithPieces(pieceCount));
    }

    /**
     * Does nothing while the activity is stopped, and the loading bar then stays visible.
     */
    private void fillPuzzleWithPieces(int pieceCount) {
        if (isStarted) {
            // With fewer bitmaps than areas, the bitmaps are reused in a cycle. For example, 2
            // bitmaps and 3 areas add indexes 0, 1, 0.
            if (pieceCount > 0 && pieceBitmaps.size() < puzzleLayout.getAreaCount()) {
                for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
                    puzzleView.addPiece(pieceBitmaps.get(i % pieceCount));
                }
            } else {
                puzzleView.addPieces(pieceBitmaps);
            }
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The second argument of each BitmapStickerIcon picks the corner where the icon is drawn
     * around the selected sticker.
     */
    private void setupStickers() {
        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                com.xiaopo.flying.sticker.R.drawable.sticker_ic_close_white_18dp), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                com.xiaopo.flying.sticker.R.drawable.sticker_ic_scale_white_18dp), 3);
        zoomIcon.setIconEvent(new ZoomIconEvent());
        BitmapStickerIcon flipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                com.xiaopo.flying.sticker.R.drawable.sticker_ic_flip_white_18dp), 1);
        flipIcon.setIconEvent(new FlipHorizontallyEvent());
        BitmapStickerIcon editIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_pencil_edit_write_icon), 2);
        editIcon.setIconEvent(new StickerIconEvent() {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionUp(final StickerView stickerView, MotionEvent event) {
                // Tapping the edit icon on a text sticker opens the text editor for it. On an
                // image sticker it opens the sticker panel.
                final Sticker sticker = stickerView.getCurrentSticker();
                if (sticker instanceof TextSticker) {
                    toolType = ToolType.TEXT_TYPE;
                    textFragment = TextFragment.newInstance(new TextInfo((TextSticker) sticker));
                    swapToolFragment(textFragment);
                    hideToolsPanel();
                    puzzleView.setTouchEnable(false);
                    puzzleView.clearHandling();
                    stickerView.setSelected(true);
                } else if (stickerView.getCurrentSticker() instanceof DrawableSticker) {
                    // toolType is cleared first so the STICKER_TYPE check inside
                    // onStickerToolClick cannot skip the switch. It is then set explicitly, and
                    // the title refreshed, because prepareToolSwitch takes the type from
                    // collageTools.
                    toolType = ToolType.UNKNOWN;
                    onStickerToolClick();
                    toolType = ToolType.STICKER_TYPE;
                    bottomBar.setTitle(toolType.getTitle(CollageActivity.this));
                    stickerView.setSelected(true);
                }
            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {

            }
        });
        stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon, editIcon));
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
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

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
                // Deleting a sticker while its panel is open closes that panel through the back
                // callback.
                if (toolType == ToolType.STICKER_TYPE || toolType == ToolType.TEXT_TYPE) {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onBlankAreaTouched() {
                // A tap on empty canvas closes only the sticker panel. The text panel stays open.
                if (toolType == ToolType.STICKER_TYPE) {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                // Tapping an image sticker only records the tool type. Tapping a text sticker
                // opens the text editor, blocks puzzle touches and drops the handled piece.
                if (sticker instanceof DrawableSticker) {
                    toolType = ToolType.STICKER_TYPE;
                } else if (sticker instanceof TextSticker) {
                    toolType = ToolType.TEXT_TYPE;
                    textFragment = TextFragment.newInstance(new TextInfo((TextSticker) sticker));
                    swapToolFragment(textFragment);
                    hideToolsPanel();
                    puzzleView.setTouchEnable(false);
                    puzzleView.clearHandling();
                }
            }


        });
    }

    private void setupGlView() {
        // The GL view is fully transparent. It is used only to render filters, and getResultBitmap
        // delivers each output.
        glView.setAlpha(0.f);
        glView.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FIT);
        onFilterResult = bitmap -> onFilterResult(bitmap);
        onSingleFilterResult = bitmap -> onSingleFilterResult(bitmap);
    }

    private void setupSeekBars() {
        // Progress is set before the listener is attached, so this initial value does not trigger
        // applyCustomRadian.
        radianSeekBar.setProgress(70);
        radianSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radian is progress over the bar's max: 70 of 100 gives 0.7.
                customRadian = progress * 1.0f / seekBar.getMax();
                applyCustomRadian(customRadian);
                canExit = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The initial progress is computed as (int)(10 / 30 × 100) = 33.
        paddingSeekBar.setProgress((int) (shapePadding / MAX_SHAPE_PADDING * 100));
        paddingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 50 gives 50 / 100 × 30 = 15 px of shape padding.
                shapePadding = progress * 1.0f / 100 * MAX_SHAPE_PADDING;
                puzzleView.setShapePadding(shapePadding);
                canExit = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onTextToolClick() {
        trackToolEvent("tool_text", "Tool Text");
        // A repeated tap on the already open text tool does nothing. Otherwise a new default text
        // sticker is created and opened for editing.
        if (!toolType.matchesType(ToolType.TEXT_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            TextSticker textSticker = createTextSticker();
            textFragment = TextFragment.newInstance(new TextInfo(textSticker));
            swapToolFragment(textFragment);
            hideToolsPanel();
            // The sticker is added after the fragment is built from it, so the editor starts with
            // the sticker's initial text and style.
            stickerView.addSticker(textSticker);
        }
    }

    @NonNull
    private TextSticker createTextSticker() {
        TextSticker textSticker = new TextSticker(this);
        textSticker.setText(getString(R.string.default_text));
        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        textSticker.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        textSticker.setTypefaceStyle(Typeface.NORMAL);
        // The sticker is resized after the text, alignment, colour and style are set, so its
        // bounds fit the final text.
        textSticker.resizeText();
        return textSticker;
    }

    @Override
    public void onStickerToolClick() {
        trackToolEvent("tool_sticker", "Tool Sticker");
        if (!toolType.matchesType(ToolType.STICKER_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(true);
            swapToolFragment(stickerFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void onCornerToolClick() {
        trackToolEvent("tool_corner", "Tool Corner");
        if (!toolType.matchesType(ToolType.CORNER_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            swapToolFragment(cornerFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void onBackgroundToolClick() {
        trackToolEvent("tool_background", "Tool Background");
        if (!toolType.matchesType(ToolType.BACKGROUND_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            swapToolFragment(backgroundFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void onOverlayToolClick() {
        trackToolEvent("tool_overlay", "Tool Overlay");
        if (!toolType.matchesType(ToolType.OVERLAY_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            swapToolFragment(overlayFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void onFilterAllToolClick() {
        trackToolEvent("tool_filter_all", "Filter All");
        if (!toolType.matchesType(ToolType.FILTER_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            swapToolFragment(filterAllFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void openFontPicker() {
        // Works only when a text sticker is selected. Otherwise the picker does not open.
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        final TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        // Fonts are loaded once per activity. The flag is set even when no font files are found,
        // so the load is not retried.
        if (!fontsLoaded) {
            loadFonts();
            fontsLoaded = true;
        }
        FontDialog fontDialog = new FontDialog(this);
        fontDialog.setTitle(R.string.label_font);
        fontDialog.setFonts(fontNames, fonts).setOnFontSelectedListener(typeface -> onTypefaceSelected(typeface))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onFontDialogNegative(dialog, which))
                .setPositiveButton(R.string.ok, (dialog, which) -> applyTypeface(fontDialog, textSticker, dialog, which));
        fontDialog.create().show();
    }

    private static void onTypefaceSelected(Typeface typeface) {
    }

    private static void onFontDialogNegative(DialogInterface dialog, int which) {
    }

    /**
     * Without a selected typeface, OK leaves the sticker unchanged.
     */
    private void applyTypeface(FontDialog fontDialog, TextSticker textSticker, DialogInterface dialog, int which) {
        Typeface t = fontDialog.getSelectedTypeface();
        if (t == null)
            return;
        textSticker.setTypeface(t);
        stickerView.invalidate();
    }

    private void loadFonts() {
        String[] fontsArr = AssetUtils.getFontFiles();
        if (fontsArr == null)
            return;
        String font;
        for (String s : fontsArr) {
            // The display name is the file name without its last extension, so "Serif.ttf" becomes
            // "Serif". Every file name must contain a dot, because an index of -1 would make
            // substring throw.
            font = s.substring(0, s.lastIndexOf('.'));
            fontNames.add(font);
            fonts.add(Typeface.createFromAsset(getAssets(), "fonts" + "/" + s));
        }
    }

    /**
     * The picked image comes back under REQUEST_PICK_ALBUM and is handled in replaceImages.
     */
    @Override
    public void onReplaceImageClick() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, REQUEST_PICK_ALBUM);
    }

    /**
     * A single photo gets its background as a bitmap that is blurred into piece 0. A collage gets
     * it as a drawable set behind the pieces.
     */
    @Override
    public void onBackgroundRequested() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 1);
        if (isSingleImage) {
            startActivityForResult(intent, REQUEST_PICK_SINGLE);
        } else {
            startActivityForResult(intent, REQUEST_PICK_MULTIPLE);
        }
    }

    @Override
    public void openBackgroundColorPicker() {
        ColorPickerDialogBuilder.with(this)
                .setTitle(R.string.choose_color)
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyBackgroundColorDialog(dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelColorDialog(dialog, which))
                .build()
                .show();
    }

    private static void onCancelColorDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void applyBackgroundColorDialog(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        // Masking drops the alpha channel. 0xFF3366CC becomes "#3366CC", which Color.parseColor
        // reads back as opaque.
        String code = String.format("#%06X", (0xFFFFFF & selectedColor));
        if(isSingleImage) {
            // In single-photo mode the colour replaces the background piece, and any selected
            // background in the fragment is cleared.
            applyColorBackground(code);
            backgroundFragment.clearBackgroundSelection();
        } else {
            setBackgroundColorValue(code);
        }
    }

    // the palette's second button (img_close) opens the colour wheel
    @Override
    public void onClosed() {
        ColorPickerDialogBuilder.with(this)
                .setTitle(R.string.choose_color)
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyShapeColorDialog(dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelShapeColorDialog(dialog, which))
                .build()
                .show();
    }

    private static void onCancelShapeColorDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The wheel colour is applied both to the shape border, which only changes for custom shape
     * layouts, and to the view behind the pieces.
     */
    private void applyShapeColorDialog(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        String code = String.format("#%06X", (0xFFFFFF & selectedColor));
        applyShapeBorderColor(code);
        setBackgroundColorValue(code);
    }

    @Override
    public void onColorSelected(String code) {
        applyShapeBorderColor(code);
        setBackgroundColorValue(code);
    }

    /**
     * Fills a square bitmap, as wide as the screen, with the colour and puts it in place of piece
     * 0 without blur.
     */
    private void applyColorBackground(String colorString) {
        Point outSize = ImageProcessor.getInstance(this).getScreenSize();
        Bitmap colorBitmap = Bitmap.createBitmap(outSize.x, outSize.x, Bitmap.Config.ARGB_8888);
        colorBitmap.eraseColor(Color.parseColor(colorString));
        filteredBitmap = colorBitmap;
        puzzleView.replace(filteredBitmap, 0);
        puzzleView.refresh();
        // Keeps index 0 of the cached list in step with the view, so a later layout change does
        // not bring back the old background.
        pieceBitmaps.remove(0);
        pieceBitmaps.add(0,filteredBitmap);
    }

    private void setBackgroundColorValue(String code) {
        puzzleView.setBackgroundColor(Color.parseColor(code));
    }

    @Override
    public void onFilterItemClick(FilterViewHolder holder, FilterItem item, int position, View v) {
        onFilterItemClicked(item, position);
    }

    @Override
    public void onEffectClick() {
        try {
            // With no handled piece the position is -1, so uris.get throws and is caught, and no
            // effect screen opens.
            int position = puzzleView.getHandlingPiecePosition();
            Uri uri = uris.get(position);
            Intent intent = new Intent(this, EffectActivity.class);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1001);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFlipHorizontalClick() {
        if (isSingleImage) {
            // In single-photo mode only the photo piece is flipped, by replacing its bitmap. The
            // background piece stays as it is.
            replaceSingleBitmap(BitmapUtils.flipHorizontal(singleBitmap));
        } else {
            puzzleView.flipHorizontally();
        }
    }

    @Override
    public void onFlipVerticalClick() {
        if (isSingleImage) {
            replaceSingleBitmap(BitmapUtils.flipVertical(singleBitmap));
        } else {
            puzzleView.flipVertically();
        }
    }

    @Override
    public void onRotateClick() {
        puzzleView.rotate(90.0f);
    }

    @Override
    public void onCropClick() {
        Uri uri = null;
        if (isSingleImage) {
            uri = images.get(0).uri;
        } else {
            int position = puzzleView.getHandlingPiecePosition();
            // An out-of-range or -1 position leaves uri null and shows the load-failure toast
            // instead of opening the crop screen.
            if (position >= 0 && position < images.size()) {
                uri = images.get(position).uri;
            }
        }
        if (uri != null) {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1000);
        } else {
            Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onZoomInClick() {
        puzzleView.zoomIn();
    }

    @Override
    public void onZoomOutClick() {
        puzzleView.zoomOut();
    }

    @Override
    public void onApplyClick() {
        showToolsPanel();
        if (toolType.matchesType(ToolType.TOOLS_TYPE)) {
            puzzleView.clearHandling();
            pendingTools = true;
        }
        toolType = ToolType.UNKNOWN;
        puzzleView.setTouchEnable(true);
        stickerView.deselectSticker();
    }

    @Override
    public void onDiscardClick() {
        // Cancel differs from apply only for the overlay panel, where it also hides the overlay
        // image.
        if (toolType.matchesType(ToolType.OVERLAY_TYPE)) {
            overlayImage.setImageAlpha(0);
        }
        onApplyClick();
    }

    /**
     * A shape layout is fetched fresh from the factory by type and gets the current padding and
     * radian. Any other layout is used as passed. The cached bitmaps are then refilled.
     */
    @Override
    public void onLayoutSelected(PuzzleLayout layout, int layoutType, int position) {
        // Selecting the layout instance that is already active does nothing.
        if (layout != puzzleLayout) {
            if (layout instanceof com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout) {
                puzzleLayout = PuzzleLayoutFactory.getPuzzleLayout(layoutType);
                com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout customPuzzleLayout = (com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout) puzzleLayout;
                customPuzzleLayout.setShapePadding(shapePadding);
                customPuzzleLayout.setRadian(customRadian);
            } else {
                puzzleLayout = layout;
            }
            // The index is stored so that reopening the layout picker can pass it back.
            selectedLayoutIndex = position;
            puzzleView.setPuzzleLayout(puzzleLayout);
            loadPieceBitmapsAsync();
        }
    }

    @Override
    public void onBackgroundSelected(Background background) {
        // A background already on disk is applied at once. Otherwise it is downloaded first, and
        // the loading dialog shows progress.
        if (EditorUtils.isBackgroundDownloaded(this, background)) {
            applyBackground(background);
        } else {
            EditorUtils.downloadBackground(this, background, new DownloadListener() {
                @Override
                public void onSuccess() {
                    // Each download callback checks that the activity is still alive before
                    // touching the dialog, the views or the fragment.
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.onDownloadSucceeded();
                        applyBackground(background);
                        backgroundFragment.setSelectedBackground(background);
                    }
                }

                @Override
                public void onFailure(boolean showError, String msg) {
                    if (!isFinishing() && !isDestroyed()) {
                        if (showError) {
                            Toast.makeText(CollageActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                        loadingDialog.onDownloadFailed();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.setProgress(progress);
                    }
                }

                @Override
                public void onStart() {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.show();
                        loadingDialog.setThumbnail(background.getThumb());
                        loadingDialog.startLoading();
                    }
                }
            });
        }
    }

    private void applyBackground(Background background) {
        if(isSingleImage) {
            Point outSize = ImageProcessor.getInstance(this).getScreenSize();
            Bitmap bitmap = BitmapFactory.decodeFile(EditorUtils.getBackgroundPath(this, background));
            // The decoded image is stretched to a square of screen width, ignoring its aspect
            // ratio, without bilinear filtering, and then blurred into piece 0.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, outSize.x, outSize.x, false);
            setFilteredMainBitmap(scaledBitmap);
            backgroundFragment.resetBackgroundState();
        } else {
            setPuzzleBackground(Drawable.createFromPath(EditorUtils.getBackgroundPath(this, background)));
        }
    }

    @Override
    public void onBorderChanged(int padding) {
        // Border and corner values take effect only while their own panel is open, so callbacks
        // arriving at other times are ignored.
        if (toolType.matchesType(ToolType.BORDER_TYPE)) {
            puzzleView.setPiecePadding(padding);
        }
    }

    @Override
    public void onCornerChanged(int radian) {
        if (toolType.matchesType(ToolType.CORNER_TYPE)) {
            puzzleView.setPieceRadian(radian);
        }
    }

    @Override
    public void onLayoutToolClick() {
        trackToolEvent("tool_layout", "Tool Layout");
        if (!toolType.matchesType(ToolType.LAYOUT_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            // The picker receives the image count and the current layout index.
            swapToolFragment(LayoutPickerFragment.newInstance(images.size(), selectedLayoutIndex));
            hideToolsPanel();
        }
    }

    @Override
    public void onBorderToolClick() {
        trackToolEvent("tool_border", "Tool Border");
        if (!toolType.matchesType(ToolType.BORDER_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            swapToolFragment(borderFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void addTextSticker() {
        // Unlike onTextToolClick, this neither changes the tool type nor moves the panels. It only
        // adds a sticker and a fresh editor for it.
        TextSticker textSticker = createTextSticker();
        swapToolFragment(textFragment = TextFragment.newInstance(new TextInfo(textSticker)));
        stickerView.addSticker(textSticker);
    }


    @Override
    public void toggleBold() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        // XOR toggles the flag. Applying it twice restores the original paint flags.
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.FAKE_BOLD_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void toggleItalic() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        // XOR on the style toggles italic and keeps bold. NORMAL (0) becomes ITALIC (2), and BOLD
        // (1) becomes BOLD_ITALIC (3).
        textSticker.setTypefaceStyle(textSticker.getTypefaceStyle() ^ Typeface.ITALIC);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void openTextColorPicker() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        final TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        if (textSticker == null) {
            return;
        }

        ColorPickerDialogBuilder.with(this)
                .setTitle(R.string.choose_color)
                .initialColor(textSticker.getTextColor())
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyTextColor(textSticker, dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onTextColorCanceled(dialog, which))
                .build()
                .show();
    }

    /**
     * The fragment is updated only while it is attached, so its colour swatch matches the sticker.
     */
    private void applyTextBackgroundColor(TextSticker textSticker, DialogInterface dialog, int selectedColor, Integer[] allColors) {
        textSticker.setBackgroundColor(selectedColor);
        stickerView.invalidate();
        if (textFragment != null && textFragment.isAdded()) {
            textFragment.updateBackgroundColor(selectedColor);
        }
    }

    private static void onTextColorCanceled(DialogInterface dialog, int which) {

    }

    @Override
    public void toggleStrikeThrough() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void toggleUnderline() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setPaintFlags(textSticker.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void setStickerAlignment(Layout.Alignment alignment) {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        textSticker.setTextAlign(alignment);
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void openStickerColorPicker() {
        if (!(stickerView.getCurrentSticker() instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) stickerView.getCurrentSticker();
        int color = textSticker.getBackgroundColor();
        // A zero background colour starts the picker at white.
        if (color == 0) {
            color = Color.WHITE;
        }

        ColorPickerDialogBuilder.with(this)
                .setTitle(R.string.choose_color)
                .initialColor(color)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> applyTextBackgroundColor(textSticker, dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onTextBackgroundColorCanceled(dialog, which))
                .build()
                .show();
    }

    private static void onTextBackgroundColorCanceled(DialogInterface dialog, int which) {
    }

    private void applyTextColor(TextSticker textSticker, DialogInterface dialog, int selectedColor, Integer[] allColors) {
        textSticker.setTextColor(selectedColor);
        stickerView.invalidate();
        textFragment.updateTextColor(selectedColor);
    }

    @Override
    public void setStickerText(String text) {
        // No-op unless the current sticker is a text sticker.
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker == null)
            return;
        if (!(sticker instanceof TextSticker))
            return;
        TextSticker textSticker = (TextSticker) sticker;
        textSticker.setText(text);
        stickerView.invalidate();
        textSticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void onStickerSelected(StickerIcon icon) {
        // Asset stickers and stickers already downloaded are added at once. Others are downloaded
        // first, and the loading dialog shows progress.
        if (!icon.isFromAssets() && !EditorUtils.isStickerDownloaded(this, icon)) {
            EditorUtils.downloadSticker(this, icon, new DownloadListener() {
                @Override
                public void onSuccess() {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.onDownloadSucceeded();
                        addStickerFromIcon(icon);
                    }
                }

                @Override
                public void onFailure(boolean showError, String msg) {
                    if (!isFinishing() && !isDestroyed()) {
                        if (showError) {
                            Toast.makeText(CollageActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                        loadingDialog.onDownloadFailed();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.setProgress(progress);
                    }
                }

                @Override
                public void onStart() {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.show();
                        loadingDialog.setThumbnail(icon.getThumb());
                        loadingDialog.startLoading();
                    }
                }
            });
        } else {
            addStickerFromIcon(icon);
        }
    }

    private void addStickerFromIcon(StickerIcon icon) {
        DrawableSticker sticker;
        // An asset that cannot be opened leaves sticker null, so nothing is added.
        if (icon.isFromAssets()) {
            sticker = null;
            try {
                Drawable drawable = Drawable.createFromStream(getAssets().open(icon.getFull()), null);
                sticker = new DrawableSticker(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            sticker = new DrawableSticker(Drawable.createFromPath(EditorUtils.getStickerPath(this, icon)));
        }
        if (sticker != null) {
            stickerView.addSticker(sticker);
        }
    }

    @Override
    public void onBlurChanged(float blurAmount) {
        // Updates both the live background piece and the blurred preview shown in the background
        // fragment.
        this.blurAmount = blurAmount;
        applyBlurAmount(blurAmount);
        updateBackgroundPreview();
    }

    private void applyBlurAmount(float blurAmount) {
        // The strength is appended as text, so 0.5 gives "#unpack @blur lerp 0.5". The blur always
        // starts from sourceBitmap, not from the last blurred result.
        filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(sourceBitmap,"#unpack @blur lerp " + blurAmount,1.0f);
        puzzleView.replace(filteredBitmap, 0);
        puzzleView.invalidate();
        pieceBitmaps.remove(0);
        pieceBitmaps.add(0,filteredBitmap);
    }

    private void updateBackgroundPreview() {
        // The preview is blurred from the photo itself, not from sourceBitmap.
        Bitmap bitmap = CGENativeLibrary.filterImage_MultipleEffects(singleBitmap, "#unpack @blur lerp " + blurAmount, 1.0f);
        backgroundFragment.setBlurredPreview(bitmap);
    }

    @Override
    public void onResetRequested() {
        // Resets piece 0 to a blurred copy of the current photo, at the current blur strength.
        setFilteredMainBitmap(singleBitmap.copy(singleBitmap.getConfig(), true));
        backgroundFragment.resetBackgroundState();
    }


    @Override
    public void onOverlayApplied(Overlay item) {
        // Overlays follow the same download-then-apply pattern. After a download, the fragment is
        // told to refresh that item.
        if (EditorUtils.isOverlayDownloaded(this, item)) {
            showOverlay(item);
        } else {
            EditorUtils.downloadOverlay(this, item, new DownloadListener() {
                @Override
                public void onSuccess() {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.onDownloadSucceeded();
                        showOverlay(item);
                        overlayFragment.refreshOverlay(item);
                    }
                }

                @Override
                public void onFailure(boolean showError, String msg) {
                    if (!isFinishing() && !isDestroyed()) {
                        if (showError) {
                            Toast.makeText(CollageActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                        loadingDialog.onDownloadFailed();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.setProgress(progress);
                    }
                }

                @Override
                public void onStart() {
                    if (!isFinishing() && !isDestroyed()) {
                        loadingDialog.show();
                        loadingDialog.setThumbnail(item.getThumb());
                        loadingDialog.startLoading();
                    }
                }
            });
        }
    }

    private void showOverlay(Overlay item) {
        if (isFinishing() || isDestroyed()) return;
        String path = EditorUtils.getOverlayPath(this, item);
        // Glide loads the image into the overlay view. Its alpha is not changed here, so the
        // overlay's visibility depends on the last opacity set.
        Glide.with(this).load(path).into(overlayImage);
    }

    @Override
    public void onOpacityChanged(int alpha) {
        // Opacity arrives as 0–100 and becomes 0–255 with integer division, so 50 gives 127.
        overlayImage.setImageAlpha(alpha * 255 / 100);
    }

    @Override
    public void onClear() {
        overlayImage.setImageAlpha(0);
    }

    @Override
    public void onShapeColorToolClick() {
        trackToolEvent("tool_shape_color", "Tool Shape color");
        if (!toolType.matchesType(ToolType.SHAPE_COLOR_TYPE)) {
            canExit = true;
            prepareToolSwitch();
            bottomBar.setImgLeftVisible(false);
            swapToolFragment(shapeColorFragment);
            hideToolsPanel();
        }
    }

    @Override
    public void onBackgroundColorSelected(String code) {
        if (isSingleImage) {
            applyColorBackground(code);
            backgroundFragment.clearBackgroundSelection();
        } else {
            setBackgroundColorValue(code);
        }
    }

    @Override
    public void onToolPanelOpened() {

    }

    private void applyShapeBorderColor(String code) {
        // Border colour, border bitmap and radian apply only when the active layout is a
        // CustomShapeLayout. Other layouts ignore them.
        if (puzzleLayout instanceof CustomShapeLayout) {
            puzzleView.setShapeBorderColor(Color.parseColor(code));
            puzzleView.invalidate();
        }
    }

    private void applyShapeBorderDrawable(Drawable drawable) {
        if (puzzleLayout instanceof CustomShapeLayout) {
            puzzleView.setShapeBorderBitmap(drawable);
            puzzleView.invalidate();
        }
    }

    private void applyCustomRadian(float radian) {
        if (puzzleLayout instanceof CustomShapeLayout) {
            CustomShapeLayout customShapeLayout = (CustomShapeLayout) puzzleLayout;
            customShapeLayout.setRadian(radian);
            // The layout is relaid out with the new radian before the view refreshes, so the
            // shapes are recomputed and not just redrawn.
            customShapeLayout.relayout();
            puzzleView.refresh();
        }
    }

    private void prepareToolSwitch() {
        // The open tool's type is read from the tools strip. Puzzle touches are blocked while the
        // panel is open.
        toolType = collageTools.getType();
        puzzleView.setTouchEnable(false);
        bottomBar.setTitle(toolType.getTitle(this));
    }

    /**
     * commit is asynchronous, so the fragment is attached after this returns. Callers that touch
     * the fragment must check isAdded.
     */
    private void swapToolFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.tools_content_container, fragment);
        transaction.commit();
    }

    /**
     * 350 ms, with a slight overshoot, used for both panel slides.
     */
    private static Transition createChangeBoundsTransition() {
        Transition transition = new ChangeBounds();
        transition.setDuration(350);
        transition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        return transition;
    }

    private void showToolsPanel() {
        // Cloning the current constraints first keeps every other constraint and changes only the
        // anchors of the two panels.
        constraintSet.clone(rootLayout);
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        // Shows the tools strip pinned to the bottom and pushes the detail panel just below the
        // screen edge. hideToolsPanel reverses both anchors.
        constraintSet.clear(toolsPanel.getId(), ConstraintSet.TOP);
        constraintSet.connect(toolsPanel.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.clear(bottomPanel.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(bottomPanel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        TransitionManager.beginDelayedTransition(rootLayout, createChangeBoundsTransition());
        constraintSet.applyTo(rootLayout);
    }

    private void hideToolsPanel() {
        constraintSet.clone(rootLayout);
        // Hides the toolbar while a detail panel is open. The tools strip moves below the screen
        // and the detail panel rises to the bottom.
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        constraintSet.clear(toolsPanel.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(toolsPanel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.clear(bottomPanel.getId(), ConstraintSet.TOP);
        constraintSet.connect(bottomPanel.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        TransitionManager.beginDelayedTransition(rootLayout, createChangeBoundsTransition());
        constraintSet.applyTo(rootLayout);
    }

    private void trackToolEvent(String action, String label) {
        logAnalyticsEvent(action, label, EVENT_CATEGORY);
    }

    public void onFilterItemClicked(FilterItem filterItem, int pos) {

        // Taps that arrive during a running filter chain are dropped, not queued.
        if(isFilterBusy)
            return;

        // empty bitmap
        if (TextUtils.isEmpty(filterItem.getNameBitmap())) {
            applyFilter(filterItem, pos);

        } else {
            // config

            if (EditorUtils.isFilterDownloaded(this, filterItem)) {
                applyFilter(filterItem, pos);
            } else {
                EditorUtils.downloadFilter(this, filterItem, new DownloadListener() {
                    @Override
                    public void onSuccess() {
                        if (!isFinishing() && !isDestroyed()) {
                            loadingDialog.onDownloadSucceeded();
                            filterAllFragment.onFilterDownloaded(pos);
                            applyFilter(filterItem, pos);
                        }
                    }

                    @Override
                    public void onFailure(boolean showError, String msg) {
                        if (!isFinishing() && !isDestroyed()) {
                            if (showError) {
                                Toast.makeText(CollageActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                            }
                            loadingDialog.onDownloadFailed();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (!isFinishing() && !isDestroyed()) {
                            loadingDialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onStart() {
                        if (!isFinishing() && !isDestroyed()) {
                            loadingDialog.show();
                            loadingDialog.setThumbnail(filterItem.getThumbnail());
                            loadingDialog.startLoading();
                        }
                    }
                });
            }

        }
    }

    private void applyFilter(FilterItem filterItem, int pos) {

        // The selection is marked only when the fragment is attached.
        if (filterAllFragment.isAdded())
            filterAllFragment.setSelectedFilter(pos);

        if (TextUtils.isEmpty(filterItem.getNameBitmap())) {
            currentFilterConfig = filterItem.getConfig();
        } else {
            // Lookup filters become a CGE "@adjust lut" config naming the downloaded image, which
            // loadImageCallback then reads from the files directory.
            currentFilterConfig = "@adjust lut " + filterItem.getNameBitmap();
        }
        // The same config is stored for every uri, so a single photo ends up with two equal
        // entries.
        filterConfigs.clear();
        for (int i = 0; i < uris.size(); i++) {
            filterConfigs.add(currentFilterConfig);
        }

        isFilterBusy = true;
        loadingBar.setVisibility(View.VISIBLE);
        // Rendering starts at index 0. applyFilterResult advances the chain one index at a time.
        startFilterAtPosition(0);
    }

    /**
     * Reruns every image with the current config at the new intensity. Like a filter tap, a change
     * made while a chain is running is dropped.
     */
    @Override
    public void onFilterIntensityChanged(float intensity) {
        if (isFilterBusy)
            return;
        filterIntensity = intensity;
        isFilterBusy = true;
        loadingBar.setVisibility(View.VISIBLE);
        startFilterAtPosition(0);
    }

    @Override
    public void onToolPanelClosed() {

    }

    private void startFilterAtPosition(int pos) {
        // Each step runs on its own new thread because the Glide decode blocks.
        new Thread(() -> runFilterForIndex(pos)).start();
    }

    private void runFilterForIndex(int pos) {
        try {
            Bitmap source = Glide.with(CollageActivity.this)
                    .asBitmap()
                    .load(uris.get(pos))
                    .submit(maxSize.x, maxSize.x)
                    .get();
            // currentPosition is stored before the render is requested, so the result callback
            // knows which piece to replace and whether this was the last one.
            currentPosition = pos;
            glView.setImageBitmap(source);
            glView.setFilterIntensity(filterIntensity);
            glView.setFilterWithConfig(currentFilterConfig);
            glView.getResultBitmap(onFilterResult);
            glView.cancelPendingInputEvents();

        } catch (InterruptedException | ExecutionException e) {
            // A decode failure ends the whole chain and releases the busy flag. Later indexes are
            // not filtered.
            e.printStackTrace();
            isFilterBusy = false;
            runOnUiThread(() -> loadingBar.setVisibility(View.GONE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // callback async
    private void onFilterResult(Bitmap bitmap) {
        // The GL result may arrive off the main thread, so applying it is posted to the UI thread.
        runOnUiThread(() -> applyFilterResult(bitmap));
    }

    private void applyFilterResult(Bitmap bitmap) {
        // In single-photo mode every result replaces the photo piece. With two uris, the chain
        // runs twice.
        if (isSingleImage) {
            if (bitmap != null) {
                replaceSingleBitmap(bitmap);
            }
        } else if (currentPosition >= 0 && currentPosition < pieceBitmaps.size() && bitmap != null) {
            pieceBitmaps.remove(currentPosition);
            pieceBitmaps.add(currentPosition, bitmap);
            puzzleView.replace(bitmap, currentPosition);
            puzzleView.refresh();
            puzzleView.requestLayout();
        }
        // The chain ends after the last uri. For 3 uris it renders indexes 0, 1, 2 and then clears
        // the busy flag.
        if (currentPosition == uris.size() - 1) {
            loadingBar.setVisibility(View.GONE);
            isFilterBusy = false;
        } else {
            startFilterAtPosition(currentPosition + 1);
        }
    }

    /**
     * Keeps a copy of the argument, so the caller still owns the bitmap it passed in. The previous
     * singleBitmap is recycled unless it is the argument itself, so anything still holding that
     * bitmap must not draw it after this call.
     */
    private void replaceSingleBitmap(Bitmap bitmap) {
        try {
            // A recycled argument is ignored, because copying it would throw.
            if (bitmap.isRecycled()) return;

            // The identity check matters for applyCroppedBitmap, which assigns singleBitmap and
            // then passes that same bitmap here. Recycling it first would make the copy fail.
            if (singleBitmap != null && singleBitmap != bitmap) {
                try {
                    singleBitmap.recycle();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            singleBitmap = bitmap.copy(bitmap.getConfig(), true);
            puzzleView.replace(singleBitmap, 1);
            puzzleView.refresh();
            // In the two-entry list, removing index 1 and appending puts the photo back at index
            // 1.
            pieceBitmaps.remove(1);
            pieceBitmaps.add(singleBitmap);
        } catch (IllegalStateException e) {
            e.printStackTrace();

        }
    }

    private void loadBackgroundBitmapAsync(ArrayList<Image> selectImages) {
        new Thread(() -> loadBackgroundBitmap(selectImages)).start();
    }

    /**
     * Decodes the background chosen for a single photo on a worker thread, then blurs it into
     * piece 0 on the UI thread. Decode failures are only logged.
     */
    private void loadBackgroundBitmap(ArrayList<Image> selectImages) {
        try {
            Bitmap bitmap = Glide.with(this)
                    .asBitmap()
                    .load(selectImages.get(0).uri)
                    .submit(maxSize.x, maxSize.x)
                    .get();
            runOnUiThread(() -> applyBackgroundBitmap(bitmap));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void applyBackgroundBitmap(Bitmap bitmap) {
        setFilteredMainBitmap(bitmap);
        backgroundFragment.resetBackgroundState();
    }

    private void loadBackgroundImage(ArrayList<Image> images) {
        // An empty selection does nothing. The screen size is read on the calling thread before
        // the worker starts.
        if (images.size() > 0) {
            Point size = ImageProcessor.getInstance(CollageActivity.this).getScreenSize();
            new Thread(() -> loadPreviewImage(images, size)).start();
        }
    }

    private void loadPreviewImage(ArrayList<Image> images, Point size) {
        try {
            // A single photo takes the image as a bitmap for piece 0. A collage takes it as a
            // drawable behind all pieces.
            if (isSingleImage) {
                Bitmap bitmap = Glide.with(CollageActivity.this)
                        .asBitmap()
                        .load(images.get(0).uri)
                        .submit(size.x, size.x)
                        .get();
                runOnUiThread(() -> applyPreviewImage(bitmap));
                return;
            }
            Drawable drawable = Glide.with(CollageActivity.this)
                    .asDrawable()
                    .load(images.get(0).uri)
                    .submit(size.x, size.x)
                    .get();
            runOnUiThread(() -> applyPreviewDrawable(drawable));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    // main thread
    private void applyPreviewImage(Bitmap bitmap) {
        setFilteredMainBitmap(bitmap);
    }

    private void applyPreviewDrawable(Drawable drawable) {
        setPuzzleBackground(drawable);
    }

    private void updatePreview(Bitmap bitmap) {

        // A single photo's new image replaces the photo and also rebuilds the background from it.
        // In a collage only the handled piece changes.
        if (isSingleImage) {
            runOnUiThread(() -> applyFilteredBitmapPreview(bitmap));
        } else {
            runOnUiThread(() -> updatePieceBitmap(bitmap));
        }

    }

    private void applyFilteredBitmapPreview(Bitmap bitmap) {
        replaceSingleBitmap(bitmap);
        // Piece 0 becomes a blurred copy of the new photo at the current blur strength.
        setFilteredMainBitmap(bitmap);
        // The second blur, taken from the stored copy, only feeds the new background fragment's
        // preview. Piece 0 keeps the bitmap set just above.
        filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(singleBitmap, "#unpack @blur lerp " + blurAmount, 1.0f);

        if (filteredBitmap != null) {
            backgroundFragment = FrameEditorFragment.newInstance(filteredBitmap);
        }
    }

    /**
     * Decodes off the main thread. For a single image, images becomes the new photo and uris
     * is rebuilt from it. A collage replaces only the handled position in images and uris.
     */
    private void replaceImages(ArrayList<Image> selectImages){
        if (selectImages.size() > 0) {
            new Thread(() -> {
                try {
                    Bitmap bitmap = Glide.with(CollageActivity.this)
                            .asBitmap()
                            .load(selectImages.get(0).uri)
                            .submit(maxSize.x, maxSize.x)
                            .get();
                    // Kept so that a blank filter render can fall back to the unfiltered image.
                    pendingBitmap = bitmap;
                    if (isSingleImage) {
                        images.clear();
                        images.add(selectImages.get(0));

                        // uris is rebuilt from the one new image, so both the background and photo
                        // entries point to it.
                        uris.clear();
                        collectUris(images);

                        // Without a stored filter the bitmap goes straight to the puzzle.
                        // Otherwise it is rendered with that image's config first.
                        if (filterConfigs.get(0).isEmpty()) {
                            updatePreview(bitmap);
                        } else {
                            glView.setImageBitmap(bitmap);
                            glView.setFilterIntensity(filterIntensity);
                            glView.setFilterWithConfig(filterConfigs.get(0));
                            glView.getResultBitmap(onSingleFilterResult);
                        }
                    }
                    else {
                        // With no handled piece (-1) the picked image is ignored.
                        int position = puzzleView.getHandlingPiecePosition();
                        if (position >= 0) {
                            images.remove(position);
                            images.add(position, selectImages.get(0));

                            uris.remove(position);
                            uris.add(position, selectImages.get(0).uri);

                            if(position < pieceBitmaps.size()) {
                                if (filterConfigs.get(position).isEmpty()) {
                                    updatePreview(bitmap);

                                } else {
                                    glView.setImageBitmap(bitmap);
                                    glView.setFilterIntensity(filterIntensity);
                                    glView.setFilterWithConfig(filterConfigs.get(position));
                                    glView.getResultBitmap(onSingleFilterResult);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private void onSingleFilterResult(Bitmap bitmap) {
        // A null render is ignored. A blank render falls back to the unfiltered pendingBitmap and
        // shows a load-failure toast.
        if(bitmap == null)
            return;
        if (isBlankBitmap(bitmap)){
            if(pendingBitmap != null) {
                updatePreview(pendingBitmap);
            }
            runOnUiThread(() -> showLoadImageError());
        } else {
            updatePreview(bitmap);
        }
    }

    /**
     * Compares the bitmap with a copy of itself erased to 0. sameAs is true only when every pixel
     * is fully transparent black, at the same size and config.
     */
    private boolean isBlankBitmap(Bitmap bitmap) {
        Bitmap emptyBitmap = bitmap.copy(bitmap.getConfig(), true);
        emptyBitmap.eraseColor(0);
        return bitmap.sameAs(emptyBitmap);
    }

    private void showLoadImageError() {
        Toast.makeText(CollageActivity.this,
                R.string.loading_image_fail, Toast.LENGTH_SHORT)
                .show();
    }

    private void onPieceSelected(PuzzlePiece puzzlePiece, int position) {

        // Opens the tools panel only when it is armed. In single-photo mode a tap on piece 0, the
        // background, does not open it.
        if (pendingTools) {
            if (isSingleImage && position == 0)
                return;
            pendingTools = false;
            toolType = ToolType.TOOLS_TYPE;
            bottomBar.setTitle(toolType.getTitle(this));
            swapToolFragment(toolsFragment);
            hideToolsPanel();
            canExit = true;
        }
    }

    private void updatePieceBitmap(Bitmap bitmap) {
        // Without a handled piece there is nothing to replace. The view swaps the bitmap by the
        // handled piece's path.
        int position = puzzleView.getHandlingPiecePosition();
        if (position < 0) return;
        pieceBitmaps.remove(position);
        pieceBitmaps.add(position, bitmap);
        puzzleView.replace(bitmap, puzzleView.getHandlingPiece().getPath());
    }

    private void loadCroppedImage(Uri uri) {
        // A missing crop result shows the crop-failure toast without starting a thread.
        if (uri == null) {
            Toast.makeText(this, R.string.crop_image_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> loadCroppedBitmapAsync(uri)).start();
    }

    private void loadCroppedBitmapAsync(Uri uri) {
        try {
            Bitmap bitmap = Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .submit(maxSize.x, maxSize.x)
                    .get();
            // Kept as the fallback for a blank filter render.
            pendingBitmap = bitmap;
            runOnUiThread(() -> applyCroppedBitmap(bitmap, uri));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, R.string.crop_image_fail, Toast.LENGTH_SHORT).show());
        }
    }

    private void applyCroppedBitmap(Bitmap bitmap, Uri uri) {
        if (isSingleImage) {
            // The cropped bitmap becomes singleBitmap directly. Index 1 of uris, the photo piece,
            // takes the cropped uri.
            singleBitmap = bitmap;
            uris.remove(1);
            uris.add(1,uri);
            if (filterConfigs.get(0).isEmpty()) {
                updatePreview(singleBitmap);
            } else {
                glView.setImageBitmap(singleBitmap);
                glView.setFilterIntensity(filterIntensity);
                glView.setFilterWithConfig(filterConfigs.get(0));
                glView.getResultBitmap(onSingleFilterResult);
            }
        } else {
            int position = puzzleView.getHandlingPiecePosition();
            // A position outside the cached bitmaps leaves the collage unchanged.
            if (position >= 0 && position < pieceBitmaps.size()) {
                uris.remove(position);
                uris.add(position,uri);
                if (filterConfigs.get(position).isEmpty()) {
                    updatePreview(bitmap);
                } else {
                    glView.setImageBitmap(bitmap);
                    glView.setFilterIntensity(filterIntensity);
                    glView.setFilterWithConfig(filterConfigs.get(position));
                    glView.getResultBitmap(onSingleFilterResult);
                }
            }
        }
    }

    private void loadEffectResult(Uri uri) {
        // The effect config has already been stored by onActivityResult. Here only the rendered
        // image is loaded.
        if (uri == null) {
            Toast.makeText(this, R.string.loading_image_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> loadEffectBitmapAsync(uri)).start();
    }

    private void loadEffectBitmapAsync(Uri uri) {
        try {
            Bitmap bitmap = Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .submit(maxSize.x, maxSize.x)
                    .get();
            runOnUiThread(() -> applyEffectBitmap(bitmap, uri));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, R.string.crop_image_fail, Toast.LENGTH_SHORT).show());
        }
    }

    private void applyEffectBitmap(Bitmap bitmap, Uri uri) {
        if (isSingleImage) {
            // In single-photo mode only the photo piece and its uri at index 1 change.
            replaceSingleBitmap(bitmap);
            uris.remove(1);
            uris.add(1,uri);
        } else {
            int position = puzzleView.getHandlingPiecePosition();
            if (position >= 0 && position < pieceBitmaps.size()) {
                pieceBitmaps.remove(position);
                pieceBitmaps.add(position, bitmap);
                // The view replaces the piece by the file path resolved from the result uri.
                puzzleView.replace(bitmap, UriPathUtils.getPath(this, uri));
                uris.remove(position);
                uris.add(position, uri);
            }
        }
    }

    private void setFilteredMainBitmap(Bitmap bitmap) {
        // The unblurred input is kept as sourceBitmap, so later blur changes start from it.
        sourceBitmap = bitmap;
        filteredBitmap = CGENativeLibrary.filterImage_MultipleEffects(bitmap,"#unpack @blur lerp " + blurAmount,1.0f);
        puzzleView.replace(filteredBitmap, 0);
        puzzleView.refresh();
        pieceBitmaps.remove(0);
        pieceBitmaps.add(0,filteredBitmap);
    }

    private void setPuzzleBackground(Drawable drawable) {
        puzzleView.setBackground(drawable);
    }

    private void exportImage() {

        // Further taps are ignored until unlockSaveDelayed clears the flag.
        if (isExporting) return;
        isExporting = true;
        loadingBar.setVisibility(View.VISIBLE);
        // Deselecting first keeps the sticker's selection frame and icons out of the saved image.
        stickerView.deselectSticker();

        SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(CollageActivity.this,
                        getString(R.string.notify_complete) + UriPathUtils.getPath(CollageActivity.this, uri),
                        Toast.LENGTH_SHORT)
                        .show();
                try {
                    // The share screen is looked up by class name. If the class cannot be found,
                    // an error toast appears but the image stays saved.
                    Intent it = new Intent(CollageActivity.this, Class.forName("com.solvenor.catcamera.ShareActivity"));
                    it.putExtra("image_path", uri.toString());
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(it);
                    // After a successful save, back no longer asks to save again.
                    canExit = false;
                } catch (ClassNotFoundException e) {
                    Toast.makeText(CollageActivity.this,
                            R.string.notify_error, Toast.LENGTH_SHORT)
                            .show();
                }
                unlockSaveDelayed();
            }

            @Override
            public void onSaveFailed() {
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(CollageActivity.this,
                        R.string.notify_error, Toast.LENGTH_SHORT)
                        .show();
                unlockSaveDelayed();
            }
        };

        // Android 10 and later save through the content resolver into the gallery. Older versions
        // write to a generated file path, and an empty path reports an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EditorUtils.saveToGallery(getContentResolver(), puzzleContainer, 100, saveCallback);
        } else {
            String filePath = EditorUtils.createOutputPath();
            if (!TextUtils.isEmpty(filePath)) {
                EditorUtils.saveToFile(puzzleContainer, filePath, 100, saveCallback);
            } else {
                Toast.makeText(this, R.string.notify_error, Toast.LENGTH_SHORT).show();
                unlockSaveDelayed();
            }
        }

    }

    private void unlockSaveDelayed() {
        // The export guard is released 500 ms after the outcome, which absorbs repeated taps.
        new Handler(getMainLooper()).postDelayed(this::resetSaveGuard, 500);
    }

    private void resetSaveGuard() {
        isExporting = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button runs the same flow as the system back button, including the
        // panel and exit handling.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();

        } else if (id == R.id.action_save) {
            exportImage();
        }

        // Every item counts as handled, including ids not listed here.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code needs RESULT_OK and non-null data. Cancelled pickers change nothing.
        if (requestCode == REQUEST_PICK_ALBUM && resultCode == RESULT_OK && data != null) {
            replaceImages(data.getParcelableArrayListExtra("images"));
        }
        else if (requestCode == REQUEST_PICK_MULTIPLE && resultCode == RESULT_OK && data != null) {
            loadBackgroundImage(data.getParcelableArrayListExtra("images"));
        }
        else if (requestCode == REQUEST_PICK_SINGLE && resultCode == RESULT_OK && data != null) {
            loadBackgroundBitmapAsync(data.getParcelableArrayListExtra("images"));
        }
        else if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            // Effect
            Uri uri = data.getParcelableExtra("uri_key");
            // The effect's config is stored for the handled image first, so later replacements or
            // crops of that image are filtered the same way.
            updateFilterConfig(data.getStringExtra("config_key"));
            loadEffectResult(uri);
        }
        else if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            // Cropped
            loadCroppedImage(data.getData());
        }
    }

    private void updateFilterConfig(String config) {
        if (isSingleImage) {
            // In single-photo mode the list is reset to one entry, and only index 0 is read in
            // that mode.
            filterConfigs.clear();
            filterConfigs.add(config);
        } else {
            int position = puzzleView.getHandlingPiecePosition();
            // With no handled piece, the config is not stored.
            if (position < 0) return;
            filterConfigs.remove(position);
            filterConfigs.add(position, config);
        }
    }

}
