/*
 * Lists the images saved in the "Background_Eraser" gallery album as a three-column grid, newest
 * first. Loading clears the shared list, shows a spinner and queries MediaStore on a worker
 * thread, then posts back to the UI thread to refresh the adapter and toggle the empty text.
 * Tapping an image opens PreviewImageActivity at that index, and when the preview returns
 * RESULT_OK the list is reloaded, so deletions made there disappear here.
 */
package com.solvenor.photoediter.ui.camera;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.models.Image;
import base.photo.app.R;
import com.solvenor.photoediter.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ListImageActivity extends BaseActivity implements ImageAdapter.OnImageClickListener{
    private static final int SPAN_COUNT = 3;
    /**
     * Request code for the preview screen; matched in onActivityResult to decide on a reload.
     */
    public static final int REQUEST_PREVIEW = 1000;

    /**
     * The same list object is handed to the adapter, so filling it here is what the grid shows
     * after a notify.
     */
    private List<Image> images = new ArrayList<>();
    private RecyclerView recyclerView;
    private ImageAdapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;

    private void loadImages() {
        // Clearing before the query starts avoids appending a second copy of every image on a
        // reload.
        images.clear();
        showLoading();
        new Thread(() -> queryImages()).start();
    }

    /**
     * Runs on the UI thread once the worker has filled the list.
     */
    private void onImagesQueried() {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        showContent();
    }

    /**
     * Runs on a worker thread and fills the shared list without touching any view.
     */
    private void queryImages() {
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };

        // Rows are sorted by DATE_ADDED ascending; the loop below walks them backwards to get
        // newest first.
        final Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{"Background_Eraser"},
                MediaStore.Images.Media.DATE_ADDED);

        // With no cursor the method returns before posting back, so the spinner stays visible.
        if (cursor == null) {
            return;
        }
        // Walking from last to first reverses the order: rows added at times 1, 2, 3 end up in the
        // list as 3, 2, 1. On an empty cursor isBeforeFirst is already true and the loop does not
        // run.
        cursor.moveToLast();
        while(!cursor.isBeforeFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            String name = cursor.getString(cursor.getColumnIndex(projection[1]));

            // build the image's content Uri from its id
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            // Each image starts out unselected.
            Image image = new Image(id, name, contentUri, false);
            images.add(image);
            cursor.moveToPrevious();
        }

        cursor.close();

        // Views may only be changed on the UI thread, so the refresh is posted there.
        runOnUiThread(() -> onImagesQueried());

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Shows the up arrow but no title text.
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void handleInset() {
        View rootView = findViewById(R.id.main);
        View toolbar = findViewById(R.id.toolbar);
        // The root takes the side and bottom system-bar insets and the toolbar takes the top one,
        // so the toolbar background runs behind the status bar while its content sits below it.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // get the system bar insets
            Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // set padding to the root view
            rootView.setPadding(systemBar.left, 0, systemBar.right, systemBar.bottom);

            // set padding to toolbar
            toolbar.setPadding(0, systemBar.top, 0, 0);

            // return the insets
            return insets;
        });
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The preview screen sets RESULT_OK when it is left with back, so returning from it
        // normally triggers a reload.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            loadImages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_image);
        setupToolbar();
        handleInset();
        emptyView = findViewById(R.id.tv_empty_list);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);

        // The adapter and its click listener must be set before loadImages so the first refresh
        // has something to notify.
        adapter = new ImageAdapter(this, images);
        adapter.setOnImageClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));

        loadImages();
    }

    @Override
    public void onImageClick(int position) {
        // The preview runs the same album query in the same order, so this position points at the
        // same image there.
        Intent intent = new Intent(this, PreviewImageActivity.class);
        intent.putExtra("from_key", "from_list");
        intent.putExtra("position_key", position);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so it acts like the back button.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
