/*
 * Lists the device's image albums in a three-column grid, then the images of one album, using a
 * single RecyclerView. The adapter switches on shownImages: null means album rows, anything else
 * means image cells. loadImages fills albums once in onCreate, and onItemClick either opens an
 * album or toggles an image in selected, capped by limit. Picks live both in the Image objects and
 * in selected, so they survive moving between albums.
 */
package com.darsh.multipleimageselect.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.R;
import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks images from the device's albums. Extras: "type" 1 picks one image with a tap, any other
 * type picks up to "limit" and returns with Done. The result is RESULT_OK with the
 * ArrayList<Image> extra "images"; back from the album list cancels.
 */
public class AlbumSelectActivity extends AppCompatActivity {
    /**
     * Used only when type is not 1 and the intent has no limit extra.
     */
    private static final int DEFAULT_LIMIT = 9;

    /**
     * Maps album name to its images. Insertion order together with the newest-first query puts the
     * album holding the newest image first, and album-list positions index this order.
     */
    private final Map<String, List<Image>> albums = new LinkedHashMap<>();
    private final ArrayList<Image> selected = new ArrayList<>();
    /** The open album's images, or null while the album list shows. */
    private List<Image> shownImages;
    private boolean single;
    private int limit;
    private TextView doneButton;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new ItemAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        // type 1 forces limit to 1 and hides Done, since a single tap returns at once.
        single = getIntent().getIntExtra("type", 0) == 1;
        limit = single ? 1 : getIntent().getIntExtra("limit", DEFAULT_LIMIT);

        setSupportActionBar(findViewById(R.id.album_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView recycler = findViewById(R.id.album_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(adapter);
        doneButton = findViewById(R.id.album_done);
        doneButton.setVisibility(single ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(v -> returnImages(selected));

        loadImages();
        // Shown only when the query found no image, which leaves the grid with zero album rows.
        findViewById(R.id.album_empty).setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        showAlbum(null, null);

        // An open album takes the first back press and returns to the list. A second back press
        // finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (shownImages != null) {
                    showAlbum(null, null);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the up arrow through the same back callback, so it also leaves an open album
            // first.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The device's images, newest first, grouped by album. */
    private void loadImages() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor leaves albums empty instead of failing.
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is _ID, 1 is DISPLAY_NAME, 2 is
                // BUCKET_DISPLAY_NAME.
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // String.valueOf turns a null bucket name into the key "null", so such images
                // still group together.
                String album = String.valueOf(cursor.getString(2));
                if (!albums.containsKey(album)) {
                    albums.put(album, new ArrayList<>());
                }
                albums.get(album).add(new Image(id, cursor.getString(1), uri, false));
            }
        }
    }

    /** Shows the album's images, or the album list when images is null. */
    private void showAlbum(String name, List<Image> images) {
        shownImages = images;
        setTitle(name != null ? name : getString(R.string.album_select_title));
        updateDoneButton();
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(int position) {
        if (shownImages == null) {
            // Positions map to names by insertion order, the same order onBindViewHolder uses, so
            // the tapped cover opens its own album.
            String name = new ArrayList<>(albums.keySet()).get(position);
            showAlbum(name, albums.get(name));
            return;
        }
        Image image = shownImages.get(position);
        // A picked image is always unpicked. An unpicked one is added only while below limit: with
        // limit 9 and nine picked, a tenth tap only shows the toast.
        if (image.isSelected) {
            image.isSelected = false;
            selected.remove(image);
        } else if (selected.size() < limit) {
            image.isSelected = true;
            selected.add(image);
        } else {
            Toast.makeText(this, getString(R.string.album_select_limit, limit), Toast.LENGTH_SHORT).show();
        }
        // selected starts empty and limit is 1, so in single mode the first tap picks the image
        // and returns it.
        if (single) {
            returnImages(selected);
            return;
        }
        updateDoneButton();
        // Only the tapped cell rebinds. The other cells keep their marks because the Image objects
        // hold the state.
        adapter.notifyItemChanged(position);
    }

    private void updateDoneButton() {
        doneButton.setText(getString(R.string.album_select_done, selected.size(), limit));
        // Done is disabled while nothing is picked, so Done never returns an empty list.
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void returnImages(ArrayList<Image> images) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        finish();
    }

    /** Album covers with their names and counts, or an album's images with the picked ones marked. */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_select, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(v -> {
                // Ignores taps on a cell that has no adapter position while the list is changing.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClick(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = holder.itemView.findViewById(R.id.album_item_image);
            TextView label = holder.itemView.findViewById(R.id.album_item_label);
            Image image;
            if (shownImages == null) {
                String name = new ArrayList<>(albums.keySet()).get(position);
                // The cover is the album's first image, the newest one. Every album has at least
                // one image, since loadImages creates a list only when adding to it.
                image = albums.get(name).get(0);
                label.setText(name + " (" + albums.get(name).size() + ")");
                label.setVisibility(View.VISIBLE);
            } else {
                image = shownImages.get(position);
                label.setText(R.string.album_select_picked);
                label.setVisibility(image.isSelected ? View.VISIBLE : View.GONE);
            }
            holder.itemView.setActivated(shownImages != null && image.isSelected);
            Glide.with(AlbumSelectActivity.this).load(image.uri).centerCrop().into(imageView);
        }

        @Override
        public int getItemCount() {
            // The count follows shownImages, so showAlbum must call notifyDataSetChanged whenever
            // it changes shownImages.
            return shownImages == null ? albums.size() : shownImages.size();
        }
    }
}
