/*
 * The sticker categories' tab row. setCategories loads the tabs and resets the mark to the first
 * tab. Each bind shows the category's drawable and marks the selected tab through the activated
 * state. A tap moves the mark itself and then reports the position to the optional listener.
 */
package com.solvenor.catcamera.adapter.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.sticker.models.StickerCategory;

import java.util.ArrayList;
import java.util.List;

/** The sticker categories' tab row: each tab shows its category's icon; the chosen tab is marked. */
public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {

    public interface StickerTabListener {
        void onTabSelected(int position);
    }

    private final Context context;
    private final List<StickerCategory> categories = new ArrayList<>();
    private StickerTabListener listener;
    /**
     * Index of the marked tab; it starts at 0 and returns there whenever the categories are
     * replaced.
     */
    private int selected;

    public StickerTabAdapter(Context context) {
        this.context = context;
    }

    public void setListener(StickerTabListener listener) {
        this.listener = listener;
    }

    public void setCategories(List<StickerCategory> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        selected = 0;
        notifyDataSetChanged();
    }

    public StickerCategory getCategory(int position) {
        return categories.get(position);
    }

    @NonNull
    @Override
    public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Shares list_item_sticker with the sticker grid, so its root must again be an ImageView.
        return new TabHolder(LayoutInflater.from(context).inflate(R.layout.list_item_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TabHolder holder, int position) {
        ((ImageView) holder.itemView).setImageDrawable(categories.get(position).getDrawable());
        // Activated is set on every bind, so a recycled tab does not keep an old mark.
        holder.itemView.setActivated(position == selected);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class TabHolder extends RecyclerView.ViewHolder {
        TabHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Old and new tabs are rebound after selected changes, so only the tapped tab ends
                // up activated.
                notifyItemChanged(selected);
                selected = position;
                notifyItemChanged(position);
                // The mark moves even when no listener is set.
                if (listener != null) {
                    listener.onTabSelected(position);
                }
            });
        }
    }
}
