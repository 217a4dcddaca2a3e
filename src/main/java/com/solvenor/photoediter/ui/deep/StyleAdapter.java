/*
 * Binds a list of StyleItem objects to item_style rows, each showing its drawable and name. The
 * list is held by reference, so a caller that changes it must notify the adapter itself. Each tap
 * goes to an optional ItemClickListener with the row's current adapter position and isSticker
 * false; with no listener set, taps do nothing.
 */
package com.solvenor.photoediter.ui.deep;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.photoediter.common.ItemClickListener;

import java.util.List;

import base.photo.app.R;

/**
 * The horizontal style list: a thumbnail and a name per style; a tap reports its position.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.StyleHolder> {
    private final Context context;
    private final List<StyleItem> items;
    /**
     * Read at tap time, not when the holder is built, so a listener set later still gets taps on
     * rows that already exist.
     */
    private ItemClickListener itemClickListener;

    public StyleAdapter(Context context, List<StyleItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public StyleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StyleHolder(LayoutInflater.from(context).inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StyleHolder holder, int position) {
        StyleItem item = items.get(position);
        holder.image.setImageResource(item.getDrawableRes());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StyleHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        StyleHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_style);
            name = itemView.findViewById(R.id.tv_style);
            itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    // getAdapterPosition gives the position at the moment of the tap, so it stays
                    // correct after items move; during a pending layout change it can be
                    // RecyclerView.NO_POSITION.
                    itemClickListener.onItemClick(itemView, getAdapterPosition(), false);
                }
            });
        }
    }
}
