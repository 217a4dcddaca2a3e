/*
 * Shows the "Background_Eraser" album images full screen in a ViewPager, newest first, with
 * delete, share and a more menu for wallpaper and image info. It is opened either from the list
 * with a start position or from the camera with the newest image, read from the intent extras.
 * Every load or reload goes through showImageAt, which hides the controls, re-runs the MediaStore
 * query on a worker thread and then, on the UI thread, refreshes the pager and picks the page.
 * Setting the wallpaper goes through WallpaperPermissions, which calls setAsWallpaper once the
 * permission is held; leaving the screen shows an interstitial ad and then finishes with
 * RESULT_OK.
 */
package com.solvenor.photoediter.ui.camera;

import android.app.WallpaperManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbenix.adsmodule.AdsManager;
import com.darsh.multipleimageselect.models.Image;
import base.photo.app.R;
import com.solvenor.photoediter.common.BaseActivity;
import com.solvenor.photoediter.ui.ImageInfoDialog;
import com.solvenor.photoediter.utils.ImageShare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * The setAsWallpaper permission request is handled here through WallpaperPermissions and
 * onRequestPermissionsResult.
 */
@RuntimePermissions
public class PreviewImageActivity extends BaseActivity implements View.OnClickListener {
    private ImagePagerAdapter adapter;
    /**
     * Shared with the pager adapter and refilled in place by queryImages.
     */
    private List<Image> images = new ArrayList<>();
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private ImageView deleteButton, shareButton, moreButton;
    private TextView emptyView;
    /**
     * Either "from_list" or "from_camera", read from the launching intent.
     */
    private String sourceKey;

    /**
     * Deletes the shown image by its content Uri, then reloads and tries to stay on the same
     * index, which now holds the next older image.
     */
    private void deleteCurrentImage() {
        final int currentPosition = viewPager.getCurrentItem();
        final Uri currentImageUri = images.get(currentPosition).uri;
        getContentResolver().delete(currentImageUri, null, null);

        showImageAt(false, currentPosition);
    }

    /**
     * Same album query and newest-first order as ListImageActivity, so positions passed from there
     * line up.
     */
    private void queryImages() {
        images.clear();
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };

        final Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{"Background_Eraser"},
                MediaStore.Images.Media.DATE_ADDED);

        // With no cursor the list stays empty, and updateViews then shows the empty text.
        if (cursor == null) {
            return;
        }
        // Rows come sorted oldest first; walking from the last row gives newest first. An empty
        // cursor skips the loop.
        cursor.moveToLast();
        while(!cursor.isBeforeFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            String name = cursor.getString(cursor.getColumnIndex(projection[1]));

            // build the image's content Uri from its id
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            Image image = new Image(id, name, contentUri, false);
            images.add(image);
            cursor.moveToPrevious();
        }

        cursor.close();
    }

    /**
     * Hides the pager and buttons and shows the spinner while the list is rebuilt off the UI
     * thread. If showLastImage is true it opens index 0, the newest image; otherwise it opens
     * lastPosition, capped at the last index.
     */
    private void showImageAt(boolean showLastImage, int lastPosition) {
        viewPager.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                queryImages();
                // Views may only be changed on the UI thread, so the result is posted back there.
                runOnUiThread(() -> updateViews(showLastImage,lastPosition));
            }
            private void updateViews(boolean showLastImage, int lastPosition) {
                // An empty album leaves the pager and all three buttons hidden and shows only the
                // empty text.
                if (images.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                    if (showLastImage) {
                        viewPager.setCurrentItem(0);
                    } else {
                        // The cap covers a deletion at the end: with five images and position 4
                        // deleted, four remain and the pager moves to index 3.
                        viewPager.setCurrentItem(lastPosition > images.size() - 1 ? images.size() - 1 :lastPosition);
                    }
                    viewPager.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden in both branches.
                progressBar.setVisibility(View.GONE);
            }
        };
        thread.start();

    }

    private void bindViews() {
        viewPager = findViewById(R.id.view_pager);
        progressBar = findViewById(R.id.progress_bar);
        deleteButton = findViewById(R.id.img_delete);
        shareButton = findViewById(R.id.img_share);
        moreButton = findViewById(R.id.img_more);
        emptyView = findViewById(R.id.tv_empty_preview);
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private boolean onMoreMenuItemClicked(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_set_wallpaper) {
            // Goes through the permission check; setAsWallpaper runs now or after the user grants
            // it.
            WallpaperPermissions.requestSetWallpaper(this);
        } else if (id == R.id.action_info) {
            showImageInfo();
        }
        // Returning true marks the menu click as handled.
        return true;
    }

    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction which) {
        deleteCurrentImage();
    }

    private void showMoreMenu() {
        // The popup is anchored under the more button.
        final PopupMenu popup = new PopupMenu(getApplicationContext(), moreButton);
        popup.getMenuInflater().inflate(R.menu.menu_preview_more, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onMoreMenuItemClicked(item));
        popup.show();
    }

    private void setClickListeners() {
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * Shares whatever page the pager currently shows.
     */
    private void shareCurrentImage() {
        final int currentPosition = viewPager.getCurrentItem();
        final Uri currentImageUri = images.get(currentPosition).uri;
        ImageShare.shareImage(this, currentImageUri, null, null);
    }

    private void showImageInfo() {
        ImageInfoDialog imageInfoDialog = new ImageInfoDialog(this);
        // The dialog gets the content Uri of the shown page.
        imageInfoDialog.setImageUri(images.get(viewPager.getCurrentItem()).uri);
        imageInfoDialog.show();
    }

    private void handleInset() {
        View rootView = findViewById(R.id.main);
        View actionBarLayout = findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // get the system bar insets
            Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // set padding to the root view
            rootView.setPadding(systemBar.left, 0, systemBar.right, systemBar.bottom);

            // set padding to toolbar
            actionBarLayout.setPadding(0, systemBar.top, 0, 0);

            // return the insets
            return insets;
        });
        // The custom back button is wired here as well and acts like the system back.
        final View back = findViewById(R.id.btn_back);
        back.setOnClickListener(this::onBackClicked);
    }

    /**
     * Reached only through WallpaperPermissions, after the permission is held or granted.
     */
    @NeedsPermission("android.permission.SET_WALLPAPER")
    public void setAsWallpaper() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final int currentPosition = viewPager.getCurrentItem();
        final Uri currentImageUri = images.get(currentPosition).uri;
        try {
            // The full image is decoded from its content Uri and handed to the system wallpaper
            // manager; an IOException shows a toast made from the error prefix and the exception
            // message.
            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), currentImageUri);
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            wallpaperManager.setBitmap(bitmap);
            Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /*
        Overridden methods
    */

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.img_delete) {
            // The dialog cannot be dismissed by tapping outside, so only OK (delete) or Cancel
            // closes it.
            new MaterialDialog.Builder(this)
                    .title(R.string.delete_image_confirm)
                    .onPositive((dialog, which) -> onDeleteConfirmed(dialog, which))
                    .cancelable(false)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .build()
                    .show();
        } else if (id == R.id.img_share) {
            shareCurrentImage();
        } else if (id == R.id.img_more) {
            showMoreMenu();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        bindViews();
        setClickListeners();
        handleInset();

        adapter = new ImagePagerAdapter(this, images);
        viewPager.setAdapter(adapter);

        // "from_list" opens at the passed position (0 if the extra is absent); "from_camera" opens
        // the newest image.
        sourceKey = getIntent().getStringExtra("from_key");
        if (sourceKey.equals("from_list")) {
            showImageAt(false, getIntent().getIntExtra("position_key", 0));
        } else if(sourceKey.equals("from_camera")) {
            showImageAt(true,0);
        }

        // Back, including the up arrow routed here, first shows an interstitial and only finishes
        // once the ad manager runs the callback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AdsManager.getInstance().showInterstitialAd(PreviewImageActivity.this, () -> finishWithResult());
            }
            private void finishWithResult() {
                // Both sources finish with RESULT_OK, which makes ListImageActivity reload its
                // grid.
                if (sourceKey.equals("from_camera")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so it also shows the interstitial.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes results on so that a granted wallpaper request calls setAsWallpaper.
        WallpaperPermissions.handlePermissionResult(
                this, requestCode, grantResults);
    }
}
