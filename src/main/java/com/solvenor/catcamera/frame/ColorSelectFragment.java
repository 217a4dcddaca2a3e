/*
 * Shows a horizontal strip of color swatches and reports either the tapped color string or a close
 * tap to a host that implements ColorSelectListener. onCreateView copies ColorPalette.getColors()
 * into the fragment's list, gives ColorAdapter its own copy, and attaches the adapter to the
 * RecyclerView. Each bound swatch paints its background from its string. The adapter and its view
 * holder are inner classes, so a swatch tap reaches the fragment's listener field directly.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.utils.ColorPalette;

import java.util.ArrayList;
import java.util.List;

public class ColorSelectFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private ColorAdapter adapter;

    /**
     * Set in onAttach only when the host context implements ColorSelectListener; otherwise it
     * stays null and both notify paths do nothing.
     */
    private ColorSelectListener listener;

    /**
     * Refilled from the palette on each onCreateView call.
     */
    List<String> colors = new ArrayList<>();

    public ColorSelectFragment() {
    }

    private void onCloseClicked(View view) {
        notifyClosed();
    }


    void notifyClosed() {
        if (this.listener != null) {
            this.listener.onClosed();
        }
    }

    public static ColorSelectFragment newInstance() {
        return new ColorSelectFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ColorSelectListener) {
            this.listener = (ColorSelectListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_color, container, false);
        this.recyclerView = v.findViewById(R.id.rv_colors);
        ImageView imgClose = v.findViewById(R.id.img_close);
        imgClose.setImageResource(R.drawable.close);
        imgClose.setOnClickListener(view -> onCloseClicked(view));
        adapter = new ColorAdapter(getContext());
        // Clearing first keeps the list equal to the palette when onCreateView runs again, instead
        // of appending a second copy.
        colors.clear();
        colors.addAll(ColorPalette.getColors());
        // The colors are set before setAdapter, so the first layout already counts the whole
        // palette.
        adapter.setColors(colors);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops any arguments once the view exists; this fragment reads none of them.
        if (getArguments() != null) {
            getArguments().clear();
        }
    }

    class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        private Context context;
        private List<String> colors;

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
            holder.onBind();
        }

        @NonNull
        @Override
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_color, parent, false);
            return new ColorViewHolder(v);
        }

        /**
         * Copies the entries into the adapter's own list, so later changes to the caller's list do
         * not reach the adapter.
         */
        public void setColors(List<String> colors) {
            this.colors.clear();
            this.colors.addAll(colors);
        }

        @Override
        public int getItemCount() {
            return this.colors == null ? 0 : this.colors.size();
        }

        private ColorAdapter(Context context) {
            this.context = context;
            this.colors = new ArrayList<>();
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            private ImageView swatch;

            private ColorViewHolder(@NonNull View itemView) {
                super(itemView);
                this.swatch = itemView.findViewById(R.id.img_swatch);
                this.swatch.setOnClickListener(view -> onItemClicked(view));
            }

            private void onItemClicked(View view) {
                notifySelected();
            }

            private void onBind() {
                // Each entry must be a string Color.parseColor accepts, such as "#FF0000", or it
                // throws IllegalArgumentException. The colors used here are the adapter's copy,
                // not the fragment's list.
                this.swatch.setBackgroundColor(Color.parseColor(colors.get(getAdapterPosition())));
            }

            void notifySelected() {
                if (listener != null) {
                    // Sends the raw string at this holder's current adapter position, the same
                    // value that painted the swatch.
                    listener.onColorSelected(colors.get(getAdapterPosition()));
                }
            }
        }
    }

    public interface ColorSelectListener {
        void onColorSelected(String color);

        void onClosed();
    }
}
