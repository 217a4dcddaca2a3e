/*
 * Thumbnails of one sticker category. setIcons replaces the list and redraws it. Glide loads each
 * thumbnail into the row's ImageView. A tap passes the position to the optional listener, and the
 * caller fetches the StickerIcon through getIcon.
 */
package com.solvenor.catcamera.adapter.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;

import java.util.ArrayList;
import java.util.List;

/** The stickers of one category, as thumbnails. */
public class StickerCategoryAdapter extends RecyclerView.Adapter<StickerCategoryAdapter.IconHolder> {

    public interface StickerCategoryListener {
        void onIconSelected(int position);
    }

    /**
     * Used both to inflate rows and as Glide's context.
     */
    private final Context context;
    private final List<StickerIcon> icons = new ArrayList<>();
    /**
     * Optional; while it is null, taps do nothing.
     */
    private StickerCategoryListener listener;

    public StickerCategoryAdapter(Context context) {
        this.context = context;
    }

    public void setListener(StickerCategoryListener listener) {
        this.listener = listener;
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons.clear();
        // Copies the entries, so the caller's list can change later without affecting the rows.
        this.icons.addAll(icons);
        notifyDataSetChanged();
    }

    public StickerIcon getIcon(int position) {
        return icons.get(position);
    }

    @NonNull
    @Override
    public IconHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of list_item_sticker must be an ImageView, since binding casts the row to one.
        return new IconHolder(LayoutInflater.from(context).inflate(R.layout.list_item_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull IconHolder holder, int position) {
        // getThumb turns the stored path into a loadable address before Glide fetches it; a
        // recycled row gets the new request.
        Glide.with(context).load(icons.get(position).getThumb()).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    class IconHolder extends RecyclerView.ViewHolder {
        IconHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // The position is checked at tap time, so a row being removed reports nothing.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onIconSelected(getAdapterPosition());
                }
            });
        }
    }
}
