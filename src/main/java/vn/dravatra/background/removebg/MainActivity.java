/*
 * Serves as the home screen of a photo-editing app. Each tile tap or drawer item passes a click
 * throttle, and sometimes an interstitial ad callback, before it reaches a storage or camera
 * permission check and then a feature screen. Image features start either from one of the
 * photo-picker launchers, guarded by pickerBusy, or from startActivityForResult. Picked Uris are
 * wrapped as Image lists and handed to a route method. That method opens the target directly when
 * write permission is already held, or lets PermissionRequester request it and call the matching
 * @NeedsPermission method. Premium state from BaseBillingActivity hides the ad views and premium
 * entries and swaps a floating gift box that opens a yearly discount dialog.
 */
package vn.dravatra.background.removebg;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.ProductDetails;
import com.lanbenix.adsmodule.AdsManager;
import com.lanbenix.billing.dialog.DiscountDialog;
import com.lanbenix.billing.view.GiftBoxFloatingView;
import com.lanbenix.languagepicker.dialog.LanguagePickerDialog;
import com.lanbenix.ratemodule.RateManager;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.helpers.AppOpenSkip;
import com.darsh.multipleimageselect.models.Image;
import com.darsh.multipleimageselect.widgets.ConfirmDialog;
import com.example.samplestickerapp.stickermaker.erase.erase.albums.ListCutOutActivity;
import com.google.android.material.navigation.NavigationView;
import com.solvenor.catcamera.PhotoEditorActivity;
import com.solvenor.catcamera.collage.CollageActivity;
import com.solvenor.catcamera.frame.FramesActivity;
import com.solvenor.catcamera.freestyle.FreeStyleActivity;
import com.solvenor.catcamera.utils.CameraHelper;
import com.solvenor.catcamera.utils.CameraSettings;
import com.solvenor.catcamera.utils.Feature;
import com.solvenor.photoediter.ui.camera.CameraFiltersActivity;
import com.solvenor.photoediter.ui.camera.ListImageActivity;
import com.solvenor.photoediter.ui.crop.CropActivity;
import com.solvenor.photoediter.ui.filters.FilterCache;
import com.solvenor.photoediter.ui.selectvideo.AlbumVideoActivity;
import com.solvenor.photoediter.utils.ArtMode;

import cutewallpapersstudio.auto.background.eraser.R;

import gift.GiftState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import language.Language;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import premium.PremiumPreferences;

import tracker.AppTracker;
import tracker.LaunchTime;

import utils.DiscountUtils;
import utils.PermissionUtils;

import vn.dravatra.background.removebg.base.BaseBillingActivity;
import vn.dravatra.background.removebg.propurchase.ProPurchaseActivity;

@RuntimePermissions
public class MainActivity extends BaseBillingActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        ConfirmDialog.ConfirmDialogListener {

    /**
     * Request code for the ACTION_PICK chooser in pickImageFromGallery; onActivityResult sends its
     * Uri down the eraser route.
     */
    public static final int REQUEST_PICK_IMAGE = 111;
    /**
     * Request code for the camera capture. Its result is read from photoUri rather than the
     * returned Intent, because the capture app is told to write to that Uri.
     */
    private static final int REQUEST_TAKE_PHOTO = 222;
    /**
     * Request code for the eraser crop screen; a RESULT_OK with data leads on to the cut-out list.
     */
    public static final int REQUEST_CROP = 1001;
    /**
     * Set by launchCameraIntent just before the capture starts; onActivityResult reads it when
     * REQUEST_TAKE_PHOTO returns.
     */
    private Uri photoUri;
    /**
     * Holds the dialog most recently created by showDialogNeverAskAgain; its buttons call back
     * into onConfirm and onCancel.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Passed as the "limit" extra to AlbumSelectActivity for collage and free style; the
     * photo-picker launchers get no such limit.
     */
    private static final int MAX_SELECTION = 9;

    // Khoảng thời gian tối thiểu giữa hai lần click.
    private static final long CLICK_INTERVAL_MS = 800;
    /**
     * The elapsedRealtime of the last accepted click. Starting at 0 lets the first click pass once
     * the device has been up longer than CLICK_INTERVAL_MS.
     */
    private long lastClickTime = 0;

    // Hành động chờ chạy sau khi có quyền đọc bộ nhớ.
    private Runnable pendingAction = MainActivity::doNothing;

    /**
     * Single-image photo picker for the eraser. It is registered as a field initializer so the
     * launcher exists before the activity starts; a cancelled pick delivers a null Uri.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> eraserPickLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> onEraserPicked(uri));

    /**
     * Single-image photo picker whose result becomes a one-item list for the photo editor.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> editorPickLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> onEditorPicked(uri));

    /**
     * Single-image picker for the cartoon and deep-art tiles, launched only through
     * launchCropPicker.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> cropPickLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> onCropPicked(uri));

    /**
     * Multi-image picker for free style; a cancelled pick yields an empty list, which
     * onFreeStylePicked ignores.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> freeStylePickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.PickMultipleVisualMedia(),
                    list -> onFreeStylePicked(list));

    /**
     * Multi-image picker for collage, handled the same way as free style but routed to
     * CollageActivity.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> collagePickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.PickMultipleVisualMedia(),
                    list -> onCollagePicked(list));

    /**
     * Clears pickerBusy before checking the Uri, so a cancelled pick also frees the next
     * launchPicker call.
     */
    private void onEraserPicked(Uri uri) {
        pickerBusy = false;
        if (uri != null) {
            routeEraser(uri);
        }
    }

    /**
     * Shared by the photo picker, the ACTION_PICK result and the camera capture. Without write
     * permission, PermissionRequester requests it and then calls openCropEraser with the same Uri.
     */
    private void routeEraser(Uri uri) {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            openCropEraser(uri);
        } else {
            PermissionRequester.openCropEraserWithPermissionCheck(this, uri);
        }
    }

    /**
     * Wraps the single Uri as an Image with id 0 and an empty path, because the editor takes a
     * list under "list_image" just like the multi-image features.
     */
    private void onEditorPicked(Uri uri) {
        pickerBusy = false;
        if (uri != null) {
            Image image = new Image(0L, "", uri, false);
            ArrayList<Image> images = new ArrayList<>();
            images.add(image);
            routeEditor(images);
        }
    }

    /**
     * Also reached from the album result (request code 1004), which already supplies an Image
     * list.
     */
    private void routeEditor(ArrayList<Image> images) {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            openPhotoEditor(images);
        } else {
            PermissionRequester.openPhotoEditorWithPermissionCheck(this, images);
        }
    }

    /**
     * Opens the crop screen with no permission check of its own, because launchCropPicker is
     * itself gated on write permission.
     */
    private void onCropPicked(Uri uri) {
        pickerBusy = false;
        if (uri != null) {
            openCrop(uri);
        }
    }

    /**
     * Converts each Uri in picker order into an Image with id 0 and an empty path before routing;
     * a null or empty list does nothing.
     */
    private void onFreeStylePicked(final java.util.List<Uri> list) {
        pickerBusy = false;
        if (list != null && !list.isEmpty()) {
            ArrayList<Image> images = new ArrayList<>();
            java.util.Iterator<Uri> iterator = list.iterator();
            while (iterator.hasNext()) {
                Uri uri = iterator.next();
                images.add(new Image(0L, "", uri, false));
            }
            routeFreeStyle(images);
        }
    }

    /**
     * Same write-permission gate as routeEditor, ending in FreeStyleActivity.
     */
    private void routeFreeStyle(ArrayList<Image> images) {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            openFreeStyle(images);
        } else {
            PermissionRequester.openFreeStyleWithPermissionCheck(this, images);
        }
    }

    /**
     * Converts the picked Uris exactly as onFreeStylePicked does, then routes to collage.
     */
    private void onCollagePicked(final java.util.List<Uri> list) {
        pickerBusy = false;
        if (list != null && !list.isEmpty()) {
            ArrayList<Image> images = new ArrayList<>();
            java.util.Iterator<Uri> iterator = list.iterator();
            while (iterator.hasNext()) {
                Uri uri = iterator.next();
                images.add(new Image(0L, "", uri, false));
            }
            routeCollage(images);
        }
    }

    /**
     * Used by both the photo picker and the album result with request code 1003.
     */
    private void routeCollage(ArrayList<Image> images) {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            openCollage(images);
        } else {
            PermissionRequester.openCollageWithPermissionCheck(this, images);
        }
    }

    /**
     * Only accepted clicks move lastClickTime, so a burst of taps cannot extend the block.
     * Example: clicks at 10,000 and 10,500 ms give 500 < 800, so the second is dropped and the
     * stored time stays 10,000. A click at 10,900 passes because 900 ≥ 800.
     */
    private boolean isClickThrottled() {
        // elapsedRealtime(): đồng hồ đơn điệu, không bị reset nếu user đổi giờ hệ thống.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Puts the status-bar inset on the root's top and the navigation-bar inset on cartoonLayout's
     * bottom, so neither bar covers content. The insets are returned unconsumed, so child views
     * still receive them.
     */
    private void setupInsets() {
        View rootLayout = findViewById(R.id.root);
        View cartoonLayout = findViewById(R.id.cartoonLayout);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                rootLayout.setPadding(0, systemBars.top, 0, 0);
                cartoonLayout.setPadding(0, 0, 0, systemBars.bottom);

                return windowInsets;
            }
        });
    }

    /**
     * Purchase callback for the discount dialog. It looks up the discount product by id, and if
     * its details are not loaded yet, nothing is bought.
     */
    private Unit launchYearlyDiscountPurchase() {
        ProductDetails yearlyProductDetails = getProductDetails("premium_yearly_discount_2");
        if (yearlyProductDetails != null) {
            purchase(yearlyProductDetails, new PremiumPurchaseListener(this));
        }
        return null;
    }

    /**
     * Initial pendingAction, so runPendingAction has something to run before runWhenAllowed first
     * stores an action.
     */
    private static void doNothing() {
    }

    /**
     * Builds a 100x100 solid rectangle drawable of the given color.
     */
    private Drawable makeSolidDrawable(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setSize(100, 100);
        return d;
    }

    /**
     * Gives the premium drawer item's icon a transparent tint list in DST_IN mode, then sets that
     * drawable back on the item.
     */
    private void tintPremiumIcon() {
        NavigationView navigationView = findViewById(R.id.nav_view);

        Drawable drawable = navigationView.getMenu()
                .findItem(R.id.nav_premium)
                .getIcon();
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.TRANSPARENT));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.DST_IN);

        navigationView.getMenu()
                .findItem(R.id.nav_premium)
                .setIcon(drawable);
    }

    /**
     * Nếu đã có quyền đọc bộ nhớ thì chạy ngay, nếu chưa thì xin quyền qua PermissionRequester.
     */
    private void runWhenAllowed(@NonNull Runnable action) {
        // The action is stored before branching because, on the request path, runPendingAction
        // runs it only after the grant. Only one action is kept, so a later call replaces one
        // still waiting.
        pendingAction = action;
        if (PermissionUtils.INSTANCE.isStoragePermissionGranted()) {
            pendingAction.run();
        } else {
            PermissionRequester.runPendingActionWithPermissionCheck(this);
        }
    }

    /**
     * Makes the navigation drawer as wide as the screen and wires its header close button. A
     * layout listener then keeps the width matched to DrawerLayout and keeps the button below the
     * status bar on every layout pass.
     */
    private void setupDrawerHeader(DrawerLayout drawerLayout, NavigationView navView) {
        View header       = navView.getHeaderView(0);
        View btnClose     = header.findViewById(R.id.btnCloseDrawer);

        btnClose.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));

        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams drawerParams = navView.getLayoutParams();
        // Starting width taken from the display metrics; the listener below replaces it with
        // DrawerLayout's measured width.
        drawerParams.width  = dm.widthPixels;
        navView.setLayoutParams(drawerParams);

        // Reused by every listener call to receive the DrawerLayout's window position without a
        // new allocation.
        int[] loc = new int[2];

        drawerLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Giữ drawer rộng bằng DrawerLayout.
            int newWidth = r - l;
            ViewGroup.LayoutParams paramsNow = navView.getLayoutParams();
            // Zero-width passes are skipped. The equality check stops the
            // setLayoutParams-then-relayout cycle after one round. The update is posted so it is
            // applied after the current layout pass rather than inside it.
            if (newWidth > 0 && paramsNow.width != newWidth) {
                paramsNow.width = newWidth;
                navView.post(() -> applyNavLayoutParams(navView, paramsNow));
            }

            // Đẩy nút đóng xuống dưới vùng inset phía trên.
            WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(drawerLayout);
            if (ins != null) {
                drawerLayout.getLocationInWindow(loc);
                // Offset equals the status-bar top inset minus DrawerLayout's y in the window,
                // floored at 0. Example: an inset of 72 with DrawerLayout at y=0 gives 72; with
                // DrawerLayout already at y=72 it gives 0.
                float targetY = Math.max(0,
                        ins.getInsets(WindowInsetsCompat.Type.statusBars())
                                .top - loc[1]);
                // Skips setting an unchanged translation, since this runs on every layout change.
                if (btnClose.getTranslationY() != targetY) {
                    btnClose.setTranslationY(targetY);
                }
            }
        });
    }

    /**
     * Static helper posted from the layout listener to apply the adjusted drawer params.
     */
    private static void applyNavLayoutParams(NavigationView navView, ViewGroup.LayoutParams params) {
        navView.setLayoutParams(params);
    }

    /**
     * Creates a new ConfirmDialog each call and shows it under the tag "ConfirmDialog"; confirming
     * leads to the app settings via onConfirm.
     */
    private void showDialogNeverAskAgain(String title, String content) {
        confirmDialog = ConfirmDialog.newInstance(title, content);
        if (!confirmDialog.isAdded()) {
            confirmDialog.show(getSupportFragmentManager(), "ConfirmDialog");
        }
    }

    /**
     * Runs when read-storage permission was denied with "don't ask again", so the user is pointed
     * to system settings instead.
     */
    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void onStoragePermissionPermanentlyDenied() {
        showDialogNeverAskAgain(getString(R.string.storage_permission), getString(R.string.permission_force));
    }

    /**
     * Camera counterpart of the permanent-denial prompt, with camera-specific text.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraPermissionPermanentlyDenied() {
        showDialogNeverAskAgain(getString(R.string.camera_permission), getString(R.string.permission_camera_force));
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showCameraDeniedToast() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens this app's system details page, where permissions can be granted by hand, after
     * marking the screen change with AppOpenSkip.
     */
    @Override
    public void onConfirm() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)
        );
        AppOpenSkip.markSystemScreen();
        startActivity(intent);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Legacy gallery chooser for a single image. Its result comes back under REQUEST_PICK_IMAGE
     * and goes to routeEraser.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.select_picture_title)),
                REQUEST_PICK_IMAGE
        );
    }

    /**
     * Creates a unique temp file in the app-specific external Pictures folder, named "JPEG_" plus
     * a yyyyMMdd_HHmmss stamp plus random digits, ending in ".jpg". Locale.US keeps the stamp in
     * ASCII digits on every device locale.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Returns without action when no app handles the capture intent, or when the temp file cannot
     * be created. The file is exposed through FileProvider, and the authority must match the
     * provider declared for the app. The resulting Uri goes out as EXTRA_OUTPUT and is also kept
     * in photoUri for onActivityResult.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        File imageFile = null;
        try {
            imageFile = createImageFile();
        } catch (IOException ex) {
        }
        if (imageFile != null) {
            photoUri = FileProvider.getUriForFile(this,
                    "cutewallpapersstudio.auto.background.eraser.provider", imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Camera launch variant that needs camera plus read storage.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void takePhotoWithReadStorage() {
        launchCameraIntent();
    }

    /**
     * Camera launch variant that needs camera plus write storage; it starts the same capture as
     * the read variant.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void takePhoto() {
        launchCameraIntent();
    }

    /**
     * Goes through purchaseLauncher so that a RESULT_OK from the purchase screen refreshes premium
     * views in onPurchaseResult.
     */
    public void openProPurchase() {
        Intent intent = new Intent(this, ProPurchaseActivity.class);
        purchaseLauncher.launch(intent);
    }

    /**
     * Shows the discount dialog only while DiscountUtils reports the offer available. The dialog
     * is kept in billingDialog so setPremium can dismiss it once the purchase succeeds; its second
     * callback does nothing.
     */
    private void showPremiumDialog() {
        if (DiscountUtils.isOfferAvailable(this)) {
            billingDialog = new DiscountDialog(
                    this,
                    "premium_yearly_discount_2",
                    () -> launchYearlyDiscountPurchase(),
                    () -> returnNullCallback()
            );
            billingDialog.show();
        }
    }

    /**
     * No-op Kotlin callback for the discount dialog's second action.
     */
    private static Unit returnNullCallback() {
        return null;
    }

    /**
     * Used as the ad-completion callback in shareImage, so the share screen opens after the
     * interstitial flow.
     */
    private void startIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * The discount dialog currently shown, or null; setPremium dismisses it and clears the field.
     */
    private DiscountDialog billingDialog;

    /**
     * Compares the installer package against the store app's package; any other installer,
     * including none, gets a non-cancellable dialog. "No Thanks!" finishes the activity, and "OK"
     * opens the store listing and then finishes.
     */
    private void checkInstaller() {
        if (!"com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Please install app from CH Play")
                    .setCancelable(false)
                    .setNegativeButton("No Thanks!", (dialog, which) -> onInstallDialogNo(dialog, which))
                    .setPositiveButton("OK", (dialog, which) -> onInstallDialogOk(dialog, which))
                    .create()
                    .show();
        }
    }

    private void onInstallDialogNo(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Opens the store listing in a browser or store app, then closes this screen.
     */
    private void onInstallDialogOk(DialogInterface dialog, int which) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                        "https://play.google.com/store/apps/details?id=cutewallpapersstudio.auto.background.eraser"
                )
        );
        startActivity(intent);
        finish();
    }

    /**
     * Reads hasPremium once and drives every premium-dependent view from that value. The gift box
     * update is posted to giftLayout's queue, so it runs after the current pass, and giftLayout
     * must already be set by onCreate.
     */
    public void refreshPremiumState() {
        final boolean premiumActive = hasPremium();
        findViewById(R.id.native_view_ads_1).setVisibility(premiumActive ? View.GONE : View.VISIBLE);
        findViewById(R.id.native_view_ads_2).setVisibility(premiumActive ? View.GONE : View.VISIBLE);
        findViewById(R.id.iv_Premium).setVisibility(premiumActive ? View.GONE : View.VISIBLE);
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium)
                .setVisible(!premiumActive);
        giftLayout.post(() -> updateGiftBox(premiumActive));
    }

    /**
     * Uses the stored PremiumPreferences flag, so ads and premium entries are hidden right at
     * onCreate before billing reports. It only hides views; refreshPremiumState later sets
     * visibility in both directions.
     */
    private void hidePremiumViewsIfPurchased() {
        if (PremiumPreferences.isPremium(this)) {
            findViewById(R.id.native_view_ads_1).setVisibility(View.GONE);
            findViewById(R.id.native_view_ads_2).setVisibility(View.GONE);
            findViewById(R.id.iv_Premium).setVisibility(View.GONE);
            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
            }
        }
    }

    /**
     * On becoming premium, any open discount dialog is dismissed, and exceptions from dismiss are
     * printed and ignored. The screen is then refreshed and GiftState is switched off.
     */
    @Override
    public void setPremium(boolean isPremium) {
        if (isPremium && billingDialog != null && billingDialog.isShowing()) {
            try {
                billingDialog.dismiss();
                billingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshPremiumState();
        if (isPremium) {
            GiftState.setEnabled(false);
        }
    }

    /**
     * Refreshes only on RESULT_OK; a cancelled purchase screen leaves the views as they were.
     */
    private void onPurchaseResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            refreshPremiumState();
        }
    }

    /**
     * Assigned in onCreate from R.id.root.
     */
    private ViewGroup rootLayout;
    /**
     * Container the floating gift box is added to and removed from; assigned in onCreate.
     */
    private ViewGroup giftLayout;
    /**
     * The floating gift box while it is on screen, or null; updateGiftBox uses the null check to
     * add at most one.
     */
    private GiftBoxFloatingView giftBoxView;

    /**
     * Inserts the bitmap into the shared image collection with MediaStore.Images.Media.insertImage
     * under the title "Title", then parses the returned string into a Uri. The request-code-3000
     * result uses it before cropping.
     */
    public Uri saveBitmapAsUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(
                context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Premium removes the gift box and disables GiftState. Otherwise GiftState is enabled, and a
     * box is added only when the offer is available and none is shown yet, so repeated refreshes
     * on each resume do not stack boxes. Tapping the box opens the discount dialog.
     */
    private void updateGiftBox(boolean premiumActive) {
        if (premiumActive) {
            if (giftBoxView != null && giftLayout != null) {
                giftLayout.removeView(giftBoxView);
                giftBoxView = null;
            }
            GiftState.setEnabled(false);
            return;
        }
        GiftState.setEnabled(true);
        if (DiscountUtils.isOfferAvailable(this) && giftBoxView == null && giftLayout != null) {
            giftBoxView = new GiftBoxFloatingView(this, giftLayout, () -> showPremiumDialogResult());
            giftBoxView.setShowCountdown(true);
            giftLayout.addView(giftBoxView);
        }
    }

    // tránh mở chồng nhiều picker cùng lúc
    private boolean pickerBusy = false;

    /**
     * Registered as a field so it exists before the activity starts; it carries the result of
     * ProPurchaseActivity back to onPurchaseResult.
     */
    private final ActivityResultLauncher<Intent> purchaseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onPurchaseResult(result));

    /**
     * Sets pickerBusy before launching and drops any call made while it is set. Only the pick
     * callbacks clear it. Every launcher is asked for images only.
     */
    private void launchPicker(ActivityResultLauncher<PickVisualMediaRequest> launcher) {
        if (pickerBusy) return;
        pickerBusy = true;
        launcher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Kotlin-typed callback for the gift box tap that opens the discount dialog and returns
     * Unit.INSTANCE.
     */
    private Unit showPremiumDialogResult() {
        showPremiumDialog();
        return Unit.INSTANCE;
    }

    /**
     * Refreshes once billing is ready, because hasPremium may differ from the stored flag used in
     * onCreate.
     */
    @Override
    public void onBillingReady() {
        refreshPremiumState();
    }

    /**
     * Opens the paste screen; reached through runWhenAllowed once read permission is also in
     * place.
     */
    private void openPasteActivity() {
        startActivity(new Intent(this, PasteActivity.class));
    }

    /**
     * Wrapped in a method so it can be passed as the interstitial ad's completion callback.
     */
    private void launchEraserPicker() {
        launchPicker(eraserPickLauncher);
    }

    /**
     * Opens the saved-creations list after the read-permission check in runWhenAllowed.
     */
    private void openCreations() {
        runWhenAllowed(() -> openImageList());
    }

    private void openImageList() {
        startActivity(new Intent(this, ListImageActivity.class));
    }

    /**
     * Opens the cut-out list after the read-permission check; also used after a successful eraser
     * crop.
     */
    private void openCutOut() {
        runWhenAllowed(() -> openCutOutList());
    }

    private void openCutOutList() {
        startActivity(new Intent(this, ListCutOutActivity.class));
    }

    /**
     * With write permission held, only the read check remains, via runWhenAllowed. Otherwise read
     * and write are requested together and openPasteWithStorage runs on grant.
     */
    private void openPasteGuarded() {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            runWhenAllowed(() -> openPasteActivity());
        } else {
            PermissionRequester.openPasteWithStorageWithPermissionCheck(this);
        }
    }

    /**
     * Entered directly when write permission is held, or by PermissionRequester after granting it.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void launchCropPicker() {
        launchPicker(cropPickLauncher);
    }

    /**
     * Both branches end in CameraFiltersActivity. With write permission held only camera is
     * requested; otherwise camera and write are requested together.
     */
    private void openCartoonCamera() {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            PermissionRequester.openCameraFiltersWithPermissionCheck(MainActivity.this);
        } else {
            PermissionRequester.openCameraWithPermissionCheck(MainActivity.this);
        }
    }

    /**
     * The caller sets ArtMode first, so cartoon and deep art share this same picker and crop path.
     */
    private void openCartoonPicker() {
        if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            launchCropPicker();
        } else {
            PermissionRequester.launchCropPickerWithPermissionCheck(MainActivity.this);
        }
    }

    /**
     * When isStoragePermissionGranted holds, FramesActivity opens with no camera request.
     * Otherwise camera is requested along with read storage if write is already held, or along
     * with write storage if it is not.
     */
    private void openFrames() {
        if (PermissionUtils.INSTANCE.isStoragePermissionGranted()) {
            startActivity(new Intent(this, FramesActivity.class));
        } else if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
            PermissionRequester.openFramesReadCameraWithPermissionCheck(this);
        } else {
            PermissionRequester.openFramesWriteCameraWithPermissionCheck(this);
        }
    }

    /**
     * Paste entry point that needs both read and write storage.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void openPasteWithStorage() {
        startActivity(new Intent(this, PasteActivity.class));
    }

    /**
     * Runs whatever action the last runWhenAllowed stored, once read permission is granted.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void runPendingAction() {
        pendingAction.run();
    }

    /**
     * Opens the cut-out list once read permission is granted.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void openCutOutWithStorage() {
        startActivity(new Intent(this, ListCutOutActivity.class));
    }

    /**
     * Opens the video album once write permission is granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openVideoAlbum() {
        startActivity(new Intent(this, AlbumVideoActivity.class));
    }

    /**
     * FramesActivity entry that needs read storage and camera; chosen by openFrames when write is
     * already held.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    void openFramesReadCamera() {
        startActivity(new Intent(this, FramesActivity.class));
    }

    /**
     * FramesActivity entry that needs write storage and camera; chosen by openFrames when write is
     * missing.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    void openFramesWriteCamera() {
        startActivity(new Intent(this, FramesActivity.class));
    }

    /**
     * Camera-only entry chosen by openCartoonCamera when write permission is already held.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void openCameraFilters() {
        startActivity(new Intent(this, CameraFiltersActivity.class));
    }

    /**
     * Camera plus write entry to the same screen, chosen when write permission is missing.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openCamera() {
        startActivity(new Intent(this, CameraFiltersActivity.class));
    }

    /**
     * Clears FilterCache before opening the image list with "type" 1.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void openCameraImageList() {
        FilterCache.clear();
        Intent intent = new Intent(this, com.solvenor.photoediter.ui.camera.ListImageActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    /**
     * Album picker with "type" 0, capped at MAX_SELECTION (9) images. Its result returns under
     * request code 1003 and goes to routeCollage.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void pickImagesForCollage() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("limit", MAX_SELECTION);
        startActivityForResult(intent, 1003);
    }

    /**
     * Passes the Image list under "list_image", the same key the editor and free-style screens
     * read.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openCollage(ArrayList<Image> images) {
        Intent intent = new Intent(this, CollageActivity.class);
        intent.putExtra("list_image", images);
        startActivity(intent);
    }

    /**
     * Opens this package's crop screen, not the one used by openCrop. Its result returns under
     * REQUEST_CROP.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openCropEraser(Uri uri) {
        Intent intent = new Intent(this, vn.dravatra.background.removebg.crop.CropActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Opens the photo editor with the picked images under "list_image".
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openPhotoEditor(ArrayList<Image> images) {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra("list_image", images);
        startActivity(intent);
    }

    /**
     * Opens free style with the picked images under "list_image".
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void openFreeStyle(ArrayList<Image> images) {
        Intent intent = new Intent(this, FreeStyleActivity.class);
        intent.putExtra("list_image", images);
        startActivity(intent);
    }

    /**
     * Targets the store app directly through a market Uri pinned to its package. The flags keep
     * the store out of this task's history and open it as a separate document. If no activity
     * handles the Intent, the web listing is opened instead.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=cutewallpapersstudio.auto.background.eraser");

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.setPackage("com.android.vending");

        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=cutewallpapersstudio.auto.background.eraser")));
        }

    }

    /**
     * Shares a plain-text invitation: the app name as subject, and the share text plus the store
     * link as body, through a chooser.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(com.darsh.multipleimageselect.R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share_app)
                + "\nhttps://play.google.com/store/apps/details?id=cutewallpapersstudio.auto.background.eraser");
        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
    }

    /**
     * Ignores a null Uri. Unlike openCropEraser it starts the crop screen without waiting for a
     * result.
     */
    private void openCrop(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, CropActivity.class);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Same album picker setup as collage, but its result returns under 1006 and goes to
     * routeFreeStyle.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void pickImagesForFreeStyle() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("limit", MAX_SELECTION);
        startActivityForResult(intent, 1006);
    }

    /**
     * Album picker with "type" 1 and no limit extra. Its result returns under 1004 and goes to
     * routeEditor when the list is non-empty.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void pickImagesForEditor() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1004);
    }

    /**
     * setNavigationBarContrastEnforced exists only from API 29, so older versions skip it.
     */
    private void enableNavBarContrast(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(true);
        }
    }

    /**
     * The share screen is started from the ad callback, so it opens only after the interstitial
     * flow completes.
     */
    private void shareImage(String path) {
        Intent shareIntent = new Intent(this, com.solvenor.catcamera.ShareActivity.class);
        shareIntent.putExtra("image_path", path);
        AdsManager.getInstance().showInterstitialAd(this, () -> startIntent(shareIntent));
    }

    /**
     * Below API 33 the activity restarts itself with CLEAR_TOP and NEW_TASK and finishes, so the
     * new language is applied. On API 33 and later nothing is done here.
     */
    private Unit restartAfterLanguageChange(Language language) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Intent restartIntent = new Intent(this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);
            finish();
        }
        return Unit.INSTANCE;
    }

    /**
     * The positive button is labelled "cancel" and only dismisses. The negative button is labelled
     * "exit" and finishes the activity.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(com.darsh.multipleimageselect.R.mipmap.ic_launcher)
                .setTitle(R.string.exit)
                .setMessage(getString(R.string.exit_confirm))
                .setPositiveButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which))
                .setNegativeButton(getString(R.string.exit), (dialog, which) -> onExitConfirmed(dialog, which))
                .show();
    }

    /**
     * Closes the exit dialog and keeps the activity open.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Exit confirmed, so the home screen is finished.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Each request code is matched on its own. Codes 1003 and 1006 are the album picks for the
     * collage and free style.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ACTION_PICK result: only a RESULT_OK with data goes on to routeEraser.
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                routeEraser(data.getData());
            }
        } else {
            // The photo Uri comes from photoUri rather than the Intent. The return ends handling
            // whether or not the capture succeeded; if photoUri is null, the checks below run
            // instead.
            if (requestCode == REQUEST_TAKE_PHOTO) {
                Uri takenPhotoUri = photoUri;
                if (takenPhotoUri != null) {
                    if (resultCode == RESULT_OK) {
                        routeEraser(takenPhotoUri);
                    }
                    return;
                }
            }
            // A successful eraser crop moves the user straight on to the cut-out list.
            if (requestCode == REQUEST_CROP && resultCode == RESULT_OK && data != null) {
                openCutOut();
            } else if (requestCode == 1004 && resultCode == RESULT_OK && data != null) {
                // AlbumSelectActivity returns its Image list under "images"; the editor opens only
                // when at least one image came back.
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                if (images.size() > 0) {
                    routeEditor(images);
                }
            } else if ((requestCode == 1003 || requestCode == 1006) && resultCode == RESULT_OK && data != null) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                // Collage and free style read the same extra and differ only in the route chosen
                // by request code.
                if (requestCode == 1003) routeCollage(images); else routeFreeStyle(images);
            } else if (requestCode == 3000) {
                // The capture returns a bitmap under the "data" extra, with nothing to do when
                // there are no extras. The bitmap is saved to MediaStore so the crop screen gets a
                // Uri, and it is recycled afterwards because the Intent carries only that Uri.
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                Bitmap bitmap = (Bitmap) extras.get("data");
                openCrop(saveBitmapAsUri(this, bitmap));
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every tile, including the menu and premium buttons, shares one throttle window.
        if (isClickThrottled()) {
            return;
        }
        if (view.getId() == R.id.imgEraser) {
            // Tiles wrapped in showInterstitialAd run their action from the ad's completion
            // callback.
            AdsManager.getInstance().showInterstitialAd(this, () -> launchEraserPicker());
        } else if (view.getId() == R.id.imgPastePhoto) {
            AdsManager.getInstance().showInterstitialAd(this, () -> openPasteGuarded());
        } else if (view.getId() == R.id.imgEditor) {
            // With write permission held the photo picker opens directly; otherwise
            // PermissionRequester requests it first.
            if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
                launchPicker(editorPickLauncher);
            } else {
                PermissionRequester.pickEditorImageWithPermissionCheck(this);
            }
        } else if (view.getId() == R.id.imgCollage) {
            if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
                launchPicker(collagePickLauncher);
            } else {
                PermissionRequester.pickCollageImagesWithPermissionCheck(this);
            }
        } else if (view.getId() == R.id.imgFrame) {
            openFrames();
        } else if (view.getId() == R.id.imgFree) {
            if (PermissionUtils.INSTANCE.isWriteStoragePermissionGranted()) {
                launchPicker(freeStylePickLauncher);
            } else {
                PermissionRequester.pickFreeStyleImagesWithPermissionCheck(this);
            }
        } else if (view.getId() == R.id.imgMenu) {
            // Opens the drawer only if it is not already open.
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        } else if (view.getId() == R.id.imgCartoon) {
            // Cartoon and deep art differ only in the ArtMode value set before the shared picker
            // (0 here, 1 below).
            ArtMode.setMode(0);
            openCartoonPicker();
        } else if (view.getId() == R.id.imgCutout) {
            openCutOut();
        } else if (view.getId() == R.id.imgCreation) {
            openCreations();
        } else if (view.getId() == R.id.imgCartoonCamera) {
            AdsManager.getInstance().showInterstitialAd(this, () -> openCartoonCamera());
        } else if (view.getId() == R.id.imgDeepArt) {
            ArtMode.setMode(1);
            openCartoonPicker();
        } else if (view.getId() == R.id.iv_Premium) {
            // Premium icon tap opens the purchase screen through purchaseLauncher.
            openProPurchase();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MainActivity", "onCreate");
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root);
        giftLayout = findViewById(R.id.clGift);
        // Hides premium views from the stored flag at once; billing state later corrects them
        // through refreshPremiumState.
        hidePremiumViewsIfPurchased();
        enableNavBarContrast(this);
        setupInsets();
        AppTracker.getInstance().init(getApplicationContext());
        // Records the wall-clock launch time with LaunchTime.
        LaunchTime.save(System.currentTimeMillis());
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The first DrawerLayout child is the main content that slides with the drawer. A
        // transparent scrim lets the content move rather than dim.
        View content = drawerLayout.getChildAt(0);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Trượt nội dung chính theo drawer.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                boolean rtl = ViewCompat.getLayoutDirection(drawerLayout) == View.LAYOUT_DIRECTION_RTL;
                // Example: a drawer 1080 px wide at slideOffset 0.5 moves the content 540 px,
                // negated in right-to-left layouts so it moves the other way.
                float offset = drawerView.getWidth() * slideOffset;
                content.setTranslationX(rtl ? -offset : offset);
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupDrawerHeader(drawerLayout, navigationView);
        findViewById(R.id.iv_Premium).setOnClickListener(this);
        findViewById(R.id.imgEraser).setOnClickListener(this);
        findViewById(R.id.imgPastePhoto).setOnClickListener(this);
        findViewById(R.id.imgEditor).setOnClickListener(this);
        findViewById(R.id.imgCollage).setOnClickListener(this);
        findViewById(R.id.imgFrame).setOnClickListener(this);
        findViewById(R.id.imgFree).setOnClickListener(this);
        findViewById(R.id.imgMenu).setOnClickListener(this);
        findViewById(R.id.imgCartoon).setOnClickListener(this);
        findViewById(R.id.imgCutout).setOnClickListener(this);
        findViewById(R.id.imgCreation).setOnClickListener(this);
        findViewById(R.id.imgCartoonCamera).setOnClickListener(this);
        findViewById(R.id.imgDeepArt).setOnClickListener(this);
        // Resets CameraSettings and initialises CameraHelper and Feature on every create, before
        // any camera screen can open.
        CameraSettings.reset();
        CameraHelper.init(this);
        Feature.getInstance().init(this);
        tintPremiumIcon();
        // Back closes an open drawer first; only with the drawer closed does it ask whether to
        // exit.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DrawerLayout layout = findViewById(R.id.drawer_layout);
                if (layout.isDrawerOpen(GravityCompat.START)) {
                    layout.closeDrawer(GravityCompat.START);
                } else {
                    showExitDialog();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.main and returns true so the menu is shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch closes the drawer afterwards, and true marks the item as handled.
        int itemId = item.getItemId();
        if (itemId == R.id.nav_slideshow) {
            openCreations();
        } else if (itemId == R.id.nav_manage) {
            openCutOut();
        } else if (itemId == R.id.nav_share_app) {
            shareApp();
        } else if (itemId == R.id.nav_rate) {
            RateManager.openStorePage(this, getPackageName());
        } else if (itemId == R.id.nav_premium) {
            openProPurchase();
        } else if (itemId == R.id.nav_language) {
            // The language picker's callback restarts the screen through
            // restartAfterLanguageChange.
            LanguagePickerDialog.Companion.newInstance(R.style.Theme_LanguagePickerDialog,
                            language -> restartAfterLanguageChange(language))
                    .show(getSupportFragmentManager(), null);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed with no action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to PermissionRequester so the matching @NeedsPermission,
        // @OnPermissionDenied or @OnNeverAskAgain method runs.
        PermissionRequester.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes premium views on every return to the screen, such as coming back from purchase
        // or settings.
        refreshPremiumState();
    }
}
