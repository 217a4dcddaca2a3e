/*
 * The crop screen's ratio strip over a fixed table of eight ratios, with Free at position 0. A tap
 * runs select, which moves the orange mark and reports the position. The listener then turns the
 * position into a ratio through getRatio. setSelected moves the mark from code without calling the
 * listener. A position is an index straight into RATIOS.
 */
package com.solvenor.catcamera.adapter.cropper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;

/** The crop screen's ratio strip: "Free" first, then fixed ratios; the chosen one is marked. */
public class RatioAdapter extends RecyclerView.Adapter<RatioAdapter.RatioHolder> {
    /**
     * Index 0 (0:0) is the free crop and is labelled with a string instead of its numbers;
     * position 4, for example, is 16:9.
     */
    private static final AspectRatio[] RATIOS = {
            new AspectRatio(0, 0), new AspectRatio(1, 1), new AspectRatio(4, 3), new AspectRatio(3, 4),
            new AspectRatio(16, 9), new AspectRatio(9, 16), new AspectRatio(3, 2), new AspectRatio(2, 3)
    };
    private final OnRatioSelectedListener listener;
    /**
     * Starts on Free, position 0.
     */
    private int selected = 0;

    public RatioAdapter(OnRatioSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the ratio at position as chosen, without telling the listener. */
    public void setSelected(int position) {
        selected = position;
        // Redraws every row, since the previously marked row is not known here.
        notifyDataSetChanged();
    }

    public AspectRatio getRatio(int position) {
        return RATIOS[position];
    }

    @NonNull
    @Override
    public RatioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RatioHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crop_ratio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RatioHolder holder, int position) {
        TextView text = (TextView) holder.itemView;
        // Position 0 shows the Free string; any other position shows x:y, so position 5 reads
        // "9:16".
        text.setText(position == 0 ? text.getContext().getString(R.string.crop_ratio_free)
                : RATIOS[position].getRatioX() + ":" + RATIOS[position].getRatioY());
        // The colour is set on every bind, so a recycled row that was orange turns white again.
        text.setTextColor(ContextCompat.getColor(text.getContext(), position == selected ? R.color.orange : android.R.color.white));
    }

    @Override
    public int getItemCount() {
        return RATIOS.length;
    }

    class RatioHolder extends RecyclerView.ViewHolder {
        RatioHolder(View itemView) {
            super(itemView);
            // The position is read at tap time, so it stays correct after rows move.
            itemView.setOnClickListener(v -> select(getAdapterPosition()));
        }
    }

    private void select(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Both rows are only scheduled for rebinding; by the time they bind, selected holds the
        // new position, so the old row draws white and the new one orange.
        notifyItemChanged(selected);
        selected = position;
        notifyItemChanged(position);
        // The listener is called even when the tapped ratio is already selected.
        listener.onRatioSelected(position);
    }
}
