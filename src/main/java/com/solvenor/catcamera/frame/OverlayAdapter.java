package com.solvenor.catcamera.frame;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.utils.EditorUtils;

import java.util.ArrayList;
import java.util.List;

/** Overlay thumbnails; one not downloaded yet shows faded. A tap reports its position. */
public class OverlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnOverlaySelectedListener {
        void onOverlaySelected(int position);
    }

    private final Context context;
    private final List<Overlay> overlays = new ArrayList<>();
    private OnOverlaySelectedListener listener;

    public OverlayAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnOverlaySelectedListener listener) {
        this.listener = listener;
    }

    public void replaceOverlays(List<Overlay> list) {
        overlays.clear();
        overlays.addAll(list);
        notifyDataSetChanged();
    }

    /** The overlay at position, or null. */
    public Overlay getOverlay(int position) {
        return position >= 0 && position < overlays.size() ? overlays.get(position) : null;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(EditorFragment.thumbnailView(context)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Overlay overlay = overlays.get(position);
        ImageView view = (ImageView) holder.itemView;
        view.setAlpha(EditorUtils.isOverlayDownloaded(context, overlay) ? 1f : 0.5f);
        Glide.with(context).load(overlay.getThumb()).into(view);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOverlaySelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return overlays.size();
    }
}
