/*
 * Lists overlay thumbnails in a RecyclerView, tracks one selected row by position and reports taps
 * to a listener. Taps redraw the old and new selected rows so that only one row is activated. Each
 * bind checks on disk whether the overlay is downloaded to show or hide its download mark.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.filters.FilterViewHolder;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.utils.EditorUtils;

import java.util.ArrayList;
import java.util.List;

/** The overlays' thumbnails, with a download mark on those not downloaded yet; the chosen one is marked. */
public class OverlayAdapter extends RecyclerView.Adapter<FilterViewHolder> {

    public interface OnOverlaySelectedListener {
        void onOverlaySelected(int position);
    }

    private final Context context;
    private final List<Overlay> overlays = new ArrayList<>();
    private OnOverlaySelectedListener listener;
    /**
     * -1 means no row is selected.
     */
    private int selected = -1;

    public OverlayAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnOverlaySelectedListener listener) {
        this.listener = listener;
    }

    public void replaceOverlays(List<Overlay> overlays) {
        this.overlays.clear();
        // Entries are copied into this adapter's own list; the selected position is not reset.
        this.overlays.addAll(overlays);
        notifyDataSetChanged();
    }

    public List<Overlay> getOverlays() {
        // Returns the adapter's live list, not a copy.
        return overlays;
    }

    /** The overlay at position, or null if there is none. */
    public Overlay getOverlay(int position) {
        return position >= 0 && position < overlays.size() ? overlays.get(position) : null;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_filter, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // The holder has no position while its row is being removed or before layout catches
            // up, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Redrawing the previous row clears its activated state before the new row is marked.
            notifyItemChanged(selected);
            selected = position;
            notifyItemChanged(position);
            if (listener != null) {
                listener.onOverlaySelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        Overlay overlay = overlays.get(position);
        Glide.with(context).load(overlay.getThumb()).into(holder.preview);
        holder.itemView.setActivated(position == selected);
        // The download check runs on every bind, so a rebind after a download hides the mark.
        holder.downloadMark.setVisibility(EditorUtils.isOverlayDownloaded(context, overlay) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return overlays.size();
    }
}
