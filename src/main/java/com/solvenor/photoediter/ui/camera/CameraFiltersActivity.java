/*
 * Lets the user choose a filter, then hands photo capture to the device's camera app, which writes
 * into a cache file through a FileProvider uri. When the capture returns OK, savePhoto decodes
 * that file and runs it through the chosen filter's CGE config. It then writes the result to a new
 * gallery path, asks the media scanner to index it, shows it in the thumbnail and opens the
 * preview screen. The chosen position lives in filterIndex, which the list's click callback sets;
 * it is 0 until the first tap. The gallery button and the permission results both go to
 * CameraFiltersPermissions.
 */
package com.solvenor.photoediter.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.photoediter.common.BaseActivity;
import com.solvenor.photoediter.common.ItemClickListener;
import com.solvenor.photoediter.ui.filters.FilterAdapter;
import com.solvenor.photoediter.ui.filters.OutputPaths;

import org.wysaid.nativePort.CGENativeLibrary;

import java.io.File;

import base.photo.app.R;
import base.photo.app.util.BitmapFileUtils;

/**
 * The cartoon camera: pick a filter, take a photo with the device's camera app; the filtered photo
 * is saved to the gallery folder and opened in the preview. The gallery button opens the list of
 * saved pictures once storage may be read.
 */
public class CameraFiltersActivity extends BaseActivity implements ItemClickListener {
    /**
     * Request code that onActivityResult checks, so that only the camera capture leads to
     * savePhoto.
     */
    private static final int REQUEST_CAPTURE = 1;
    /** The largest side a captured photo is decoded at. */
    private static final int MAX_SIZE = 2048;

    /**
     * CGE effect config strings by list position, read once in onCreate; an empty string means no
     * filter, so applyFilter returns its input unchanged.
     */
    private String[] configs;
    private int filterIndex;
    /**
     * Fixed cache file that the camera app writes into and savePhoto decodes; each capture reuses
     * the same name.
     */
    private File photoFile;
    private ImageView lastPhotoView;
    private FilterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_filters);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lastPhotoView = findViewById(R.id.iv_photo);
        photoFile = new File(getCacheDir(), "camera.jpg");

        configs = getResources().getStringArray(R.array.filter_configs);
        // The launcher icon is filtered once per config, so each list row previews its filter's
        // look; the adapter takes previews and names by the same position.
        Bitmap sample = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap[] previews = new Bitmap[configs.length];
        for (int i = 0; i < configs.length; i++) {
            previews[i] = applyFilter(sample, i);
        }
        RecyclerView list = findViewById(R.id.rv_filters);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new FilterAdapter(this, getResources().getStringArray(R.array.filter_names), previews, this);
        list.setAdapter(adapter);

        findViewById(R.id.btn_capture).setOnClickListener(v -> takePhoto());
        findViewById(R.id.btn_gallery).setOnClickListener(v -> CameraFiltersPermissions.requestReadStorage(this));
    }

    private Bitmap applyFilter(Bitmap bitmap, int index) {
        // An empty config returns the very same bitmap object; otherwise CGE applies the config at
        // full intensity 1.0.
        return configs[index].isEmpty() ? bitmap : CGENativeLibrary.filterImage_MultipleEffects(bitmap, configs[index], 1.0f);
    }

    @Override
    public void onItemClick(View itemView, int pos, boolean isSticker) {
        // Only records the choice for the next capture; setSelected moves the highlight.
        filterIndex = pos;
        adapter.setSelected(pos);
    }

    private void takePhoto() {
        // The authority must match a FileProvider declared as the package name plus ".provider";
        // the write grant lets the camera app fill the app's private cache file.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or any other request code is ignored.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            savePhoto();
        }
    }

    /** Filters the captured photo, saves it to the gallery folder and opens it in the preview. */
    private void savePhoto() {
        // A decode exception is swallowed and leaves photo null, so a throw and a null result both
        // end in the same error toast.
        Bitmap photo = null;
        try {
            photo = BitmapFileUtils.decodeBitmap(this, Uri.fromFile(photoFile), MAX_SIZE);
        } catch (Exception e) {
            // reported below as no photo
        }
        if (photo == null) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap filtered = applyFilter(photo, filterIndex);
        // OutputPaths skips existing names, so each save gets a fresh file and earlier pictures
        // are not overwritten.
        String path = OutputPaths.newOutputPath();
        try {
            BitmapFileUtils.saveBitmap(path, filtered);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The scan broadcast makes the new file show up in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        lastPhotoView.setImageBitmap(filtered);
        Intent intent = new Intent(this, PreviewImageActivity.class);
        // from_key tells the preview screen that it was opened from the camera.
        intent.putExtra("from_key", "from_camera");
        startActivityForResult(intent, ListImageActivity.REQUEST_PREVIEW);
    }

    /**
     * Package-private, so it can only be called from code in this package.
     */
    void onStoragePermissionGranted() {
        startActivity(new Intent(this, ListImageActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are passed on to CameraFiltersPermissions together with this activity.
        CameraFiltersPermissions.handlePermissionResult(this, requestCode, grantResults);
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
