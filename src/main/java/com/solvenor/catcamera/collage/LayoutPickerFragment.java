/*
 * Shows the collage layouts for the photo count in its arguments as a horizontal row, each drawn
 * as a square thumbnail of the layout's outlines, with the chosen one tinted in the accent colour.
 * onCreateView reads the count and the first chosen position from the arguments, fetches the
 * layouts from PuzzleLayoutFactory and builds the list, and the adapter reads those fields. Each
 * tap goes through select, which stores the position, redraws the row and, if the activity is a
 * CollageToolsClickListener, sends it the layout, a type code and the position.
 */
package com.solvenor.catcamera.collage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.xiaopo.flying.puzzle.PuzzleLayout;
import com.xiaopo.flying.puzzle.PuzzleView;
import com.xiaopo.flying.puzzle.SquarePuzzleView;

import java.util.List;

/**
 * A row of the layouts for the photo count, each drawn as its outlines; a tap reports the layout
 * to the host (a CollageToolsClickListener).
 */
public class LayoutPickerFragment extends BaseFragment {

    private static final String COUNT_KEY = "count";
    private static final String SELECTED_KEY = "selected";

    /**
     * Filled in onCreateView, before the adapter first reads it; empty for a count below 1 or
     * above 9, since getPuzzleLayouts returns an empty list then, which gives an empty row.
     */
    private List<PuzzleLayout> layouts;
    /**
     * Starts from the argument and then follows the taps; taps are not written back into the
     * arguments, so a view made again starts from the first value.
     */
    private int selected;

    public static LayoutPickerFragment newInstance(int count, int selected) {
        LayoutPickerFragment fragment = new LayoutPickerFragment();
        Bundle args = new Bundle();
        args.putInt(COUNT_KEY, count);
        args.putInt(SELECTED_KEY, selected);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layouts = PuzzleLayoutFactory.getPuzzleLayouts(requireArguments().getInt(COUNT_KEY));
        selected = requireArguments().getInt(SELECTED_KEY);
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new LayoutAdapter());
        return list;
    }

    private void select(RecyclerView.Adapter<?> adapter, int position) {
        selected = position;
        // Every item is bound again, so the old choice loses its tint and the new one gains it.
        adapter.notifyDataSetChanged();
        if (getActivity() instanceof CollageToolsListener.CollageToolsClickListener) {
            // The type code rebuilds what PuzzleLayoutFactory.getPuzzleLayout splits: count 3 and
            // position 2 give 32, which it reads as list 3, item 2, the "|1 2" layout; no list has
            // more than six layouts, so the position stays one digit.
            int type = requireArguments().getInt(COUNT_KEY) * 10 + position;
            ((CollageToolsListener.CollageToolsClickListener) getActivity()).onLayoutSelected(layouts.get(position), type, position);
        }
    }

    private class LayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Items are 64 dp squares; at density 2 the side is 128 px, the padding 128 / 10 = 12
            // px and the piece padding 6.4 px.
            int size = (int) (64 * getResources().getDisplayMetrics().density);
            FrameLayout item = new FrameLayout(parent.getContext());
            item.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            item.setPadding(size / 10, size / 10, size / 10, size / 10);
            // the thumbnail takes no touches, so a tap clicks the item round it
            PuzzleView thumbnail = new SquarePuzzleView(parent.getContext(), null);
            thumbnail.setTouchEnable(false);
            thumbnail.setNeedDrawLine(true);
            thumbnail.setLineColor(Color.DKGRAY);
            thumbnail.setPiecePadding(size / 20f);
            thumbnail.setBackgroundColor(Color.WHITE);
            item.addView(thumbnail);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((PuzzleView) ((ViewGroup) holder.itemView).getChildAt(0)).setPuzzleLayout(layouts.get(position));
            holder.itemView.setBackgroundColor(position == selected
                    ? ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccent) : Color.TRANSPARENT);
            // The listener is set again at each bind, and the position is read from the holder at
            // the moment of the tap.
            holder.itemView.setOnClickListener(v -> select(this, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return layouts.size();
        }
    }
}
