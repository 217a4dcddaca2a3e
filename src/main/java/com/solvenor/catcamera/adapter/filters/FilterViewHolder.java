package com.solvenor.catcamera.adapter.filters;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;

/** One filter: its preview, and a mark while its file still has to be downloaded. */
public class FilterViewHolder extends RecyclerView.ViewHolder {

    public final ImageView preview;
    public final View downloadMark;

    public FilterViewHolder(@NonNull View itemView) {
        super(itemView);
        preview = itemView.findViewById(R.id.img_filter);
        downloadMark = itemView.findViewById(R.id.txt_download);
    }
}
