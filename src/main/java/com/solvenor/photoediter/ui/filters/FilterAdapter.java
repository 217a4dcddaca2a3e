/*
 * Shows one row per name, with the preview bitmap at the same index, and highlights the row whose
 * position equals selected. The row count comes from names, so previews needs at least as many
 * entries. Taps go straight to the listener; the listener decides whether to call setSelected.
 */
package com.solvenor.photoediter.ui.filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import android.graphics.Bitmap;

import com.solvenor.photoediter.common.ItemClickListener;

import base.photo.app.R;

/**
 * A horizontal list of filters or frames: a preview and a name each, the chosen one marked.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {
    private final Context context;
    private final String[] names;
    private final Bitmap[] previews;
    private final ItemClickListener listener;
    /**
     * Starts at 0, so the first row is highlighted before any choice is made.
     */
    private int selected;

    public FilterAdapter(Context context, String[] names, Bitmap[] previews, ItemClickListener listener) {
        this.context = context;
        this.names = names;
        this.previews = previews;
        this.listener = listener;
    }

    public void setSelected(int position) {
        selected = position;
        // The whole list is rebound because two rows change: the old highlighted row and the new
        // one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterHolder holder, int position) {
        holder.preview.setImageBitmap(previews[position]);
        holder.name.setText(names[position]);
        // Every bind sets the background, with 0 (transparent) for rows that are not selected,
        // because a recycled row may still carry the highlight color.
        holder.itemView.setBackgroundColor(position == selected
                ? ContextCompat.getColor(context, R.color.filter_selected) : 0);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    class FilterHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;

        FilterHolder(@NonNull View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.iv_filter);
            name = itemView.findViewById(R.id.tv_filter);
            // The listener is called without a null check, so the constructor must be given one.
            itemView.setOnClickListener(v -> listener.onItemClick(itemView, getAdapterPosition(), false));
        }
    }
}
