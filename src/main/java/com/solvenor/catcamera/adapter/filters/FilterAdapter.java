/*
 * The editor's filter strip. setFilters loads index-aligned filters and preview bitmaps. Each bind
 * shows the preview, marks the selected filter through the activated state, and shows a download
 * mark on lookup-table filters whose file is not yet stored. A tap only reaches
 * FilterItemListener; the selection moves when the caller calls setSelectedPosition.
 */
package com.solvenor.catcamera.adapter.filters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.utils.EditorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter strip: each filter's preview, the selected one marked, and a download mark on those
 * whose lookup table is not downloaded yet. A tap goes to the listener, which selects.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

    private final FilterItemListener listener;
    private final List<FilterItem> filters = new ArrayList<>();
    private final List<Bitmap> previews = new ArrayList<>();
    /**
     * Starts at 0, so the first filter is marked until the caller chooses another.
     */
    private int selectedPosition;

    public FilterAdapter(FilterItemListener listener) {
        this.listener = listener;
    }

    /** filters and their previews are index-aligned. */
    public void setFilters(List<FilterItem> filters, List<Bitmap> previews) {
        this.filters.clear();
        // The entries are copied into this adapter's own lists, so later changes to the caller's
        // lists do not show here.
        this.filters.addAll(filters);
        this.previews.clear();
        this.previews.addAll(previews);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Only the old and the new rows are rebound; with the same position twice, that row is
        // rebound twice.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter, parent, false));
        // One listener per holder; the position is looked up at tap time, and a holder being
        // removed (NO_POSITION) is ignored.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The adapter does not move the selection itself; the listener decides, for
                // example after a download.
                listener.onFilterItemClick(holder, filters.get(position), position, v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        FilterItem filter = filters.get(position);
        // When there are fewer previews than filters, the later rows show no image.
        holder.preview.setImageBitmap(position < previews.size() ? previews.get(position) : null);
        holder.itemView.setActivated(position == selectedPosition);
        // A filter without nameBitmap is config-only and never shows the mark; one with nameBitmap
        // shows it until EditorUtils finds its file.
        boolean needsDownload = !TextUtils.isEmpty(filter.getNameBitmap())
                && !EditorUtils.isFilterDownloaded(holder.itemView.getContext(), filter);
        holder.downloadMark.setVisibility(needsDownload ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }
}
