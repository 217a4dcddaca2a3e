/*
 * Shows a list of gallery images as grid cells in a RecyclerView, loading each thumbnail with
 * Glide from the image's content Uri. The owner passes in the list and keeps changing it itself,
 * then calls notifyDataSetChanged. Taps on a cell go to the optional OnImageClickListener with the
 * cell's adapter position, so the owner can look up the same index in its own list.
 */
package com.solvenor.photoediter.ui.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.models.Image;
import base.photo.app.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private Context context;
    private List<Image> images;
    private OnImageClickListener onImageClickListener;

    public ImageAdapter(Context context, List<Image> images) {
        // The list is held by reference, not copied, so items the owner adds or removes later show
        // up after a notify call.
        this.context = context;
        this.images = images;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // The holder reads its own adapter position rather than the position argument; both match
        // right after binding.
        holder.bind();
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero cells.
        if (images == null) {
            return 0;
        } else {
            return images.size();
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        private ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            // A listener is set on each cell once, when it is created, and it reads the position
            // at tap time, so recycled cells report their current index.
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // No listener set means taps are ignored.
            if (onImageClickListener != null) {
                onImageClickListener.onImageClick(getAdapterPosition());
            }
        }

        private void bind() {
            // A null entry leaves the cell's previous image in place, since nothing is loaded into
            // it.
            Image image = images.get(getAdapterPosition());
            if (image != null) {
                Glide.with(context).load(image.uri)
                        .into(imageView);
            }
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    /**
     * Pass null to stop click reports.
     */
    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }
}
