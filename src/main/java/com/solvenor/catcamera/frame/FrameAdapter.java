/*
 * Shows the frames as rows inflated from frames_item, each holding the frame's image loaded from
 * the app's assets by Glide and its name, with the chosen row marked by its activated state. The
 * click listener is fixed when a holder is made: a tap moves the mark from the old row to the new
 * one by refreshing both and passes the frame to the listener, if one is set. refreshSelection
 * clears the mark from every row.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.frame.models.Frame;

import java.util.List;

/** The frames, each its image and name; the chosen one is marked. */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {

    public interface OnFrameSelectedListener {
        void onFrameSelected(Frame frame);
    }

    private final Context context;
    private final List<Frame> frames;
    private OnFrameSelectedListener listener;
    /**
     * -1 stands for no row marked.
     */
    private int selected = -1;

    public FrameAdapter(Context context, List<Frame> frames) {
        this.context = context;
        this.frames = frames;
    }

    public void setListener(OnFrameSelectedListener listener) {
        this.listener = listener;
    }

    /** No frame is marked any more. */
    public void refreshSelection() {
        selected = -1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FrameHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameHolder holder = new FrameHolder(LayoutInflater.from(context).inflate(R.layout.frames_item, parent, false));
        // Set once per holder, so the position is read at tap time, because a holder is bound to
        // other positions as the list scrolls.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION comes back when the holder has no current place in the adapter; the tap
            // is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The old row is refreshed so it loses its mark, then the new one so that it gains it.
            notifyItemChanged(selected);
            selected = position;
            notifyItemChanged(position);
            if (listener != null) {
                listener.onFrameSelected(frames.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FrameHolder holder, int position) {
        Frame frame = frames.get(position);
        Glide.with(context).load(Uri.parse("file:///android_asset/" + frame.getImage())).into(holder.image);
        holder.name.setText(frame.getName());
        holder.itemView.setActivated(position == selected);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return frames == null ? 0 : frames.size();
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        FrameHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_frame);
            name = itemView.findViewById(R.id.txt_name);
        }
    }
}
