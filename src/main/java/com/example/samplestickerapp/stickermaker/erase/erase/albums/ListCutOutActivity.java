/*
 * Shows the files returned by PastePhotoHelper.getCutOuts in a three-column grid and loads each
 * one with Glide, scaled to fit. The list is read once in onCreate and captured by the anonymous
 * adapter, so it stays fixed while the screen is open. A tap hands the file to onCutOutClick.
 */
package com.example.samplestickerapp.stickermaker.erase.erase.albums;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvenor.pastephoto.utils.PastePhotoHelper;

import java.io.File;
import java.util.List;

import cutewallpapersstudio.auto.background.eraser.R;

/**
 * The saved cut-outs, newest first, or a note that there are none yet. Started for a result (by
 * the paste screen), a tap on a cut-out returns its file Uri as the result's data.
 */
public class ListCutOutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cutout_activity_list);
        List<File> cutOuts = PastePhotoHelper.getCutOuts(this);
        findViewById(R.id.cutout_back).setOnClickListener(v -> finish());
        // With no files the grid has zero items and only the note shows content.
        findViewById(R.id.cutout_empty).setVisibility(cutOuts.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView recycler = findViewById(R.id.cutout_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cutout_item, parent, false);
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                };
                view.setOnClickListener(v -> {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The NO_POSITION check keeps a tap that lands during a layout change from
                        // indexing the list.
                        onCutOutClick(cutOuts.get(holder.getAdapterPosition()));
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ImageView imageView = holder.itemView.findViewById(R.id.cutout_item_image);
                Glide.with(ListCutOutActivity.this).load(cutOuts.get(position)).fitCenter().into(imageView);
            }

            @Override
            public int getItemCount() {
                return cutOuts.size();
            }
        });
    }

    private void onCutOutClick(File cutOut) {
        // getCallingActivity is null after a plain startActivity. In that case a tap does nothing
        // and the screen stays open.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(cutOut)));
            finish();
        }
    }
}
