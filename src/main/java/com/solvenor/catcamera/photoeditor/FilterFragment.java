/*
 * Shows the filter list as a horizontal strip with an intensity slider, and forwards choices to
 * the host activity. Each time the view is made, a worker thread parses the filter data into
 * FilterItem objects and asks the host for index-aligned previews. It then hands both to the
 * adapter on the main thread. The selected position and the intensity live in fields, so they
 * survive until the adapter exists and across view re-creation.
 */
package com.solvenor.catcamera.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.filters.FilterAdapter;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.filters.FilterItemListener;
import com.solvenor.catcamera.adapter.filters.FilterViewHolder;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.utils.AppDataStore;

import java.util.List;

/**
 * The filter panel: the filters of the filter data file with their previews (the host renders
 * them, off the main thread), and the chosen filter's intensity (0-100).
 */
public class FilterFragment extends BaseFragment implements FilterItemListener {

    private FilterListener listener;
    private FilterAdapter adapter;
    private SeekBar intensityBar;
    /**
     * Kept apart from the adapter so that a selection set before the filters finish loading is
     * still applied in showFilters.
     */
    private int selectedPosition;
    /**
     * Starts at full strength; the slider is set from it each time the view is made.
     */
    private int intensity = 100;

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (FilterListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        adapter = new FilterAdapter(this);
        RecyclerView recyclerView = v.findViewById(R.id.rv_filters);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        intensityBar = v.findViewById(R.id.seek_bar_intensity);
        intensityBar.setProgress(intensity);
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count; the setProgress calls in onCreateView and
                // onFilterItemClick do not reach applyFilterIntensity.
                if (fromUser) {
                    intensity = progress;
                    listener.applyFilterIntensity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new Thread(this::loadFilters).start();
        return v;
    }

    /** Runs on a worker thread: the previews take a while. */
    private void loadFilters() {
        List<FilterItem> filters = new Gson().fromJson(AppDataStore.getFiltersJson(), new TypeToken<List<FilterItem>>() {
        }.getType());
        List<Bitmap> previews = listener.buildFilterPreviews(filters);
        // The fragment may have been detached while the previews were built; with no activity the
        // result is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showFilters(filters, previews));
        }
    }

    private void showFilters(List<FilterItem> filters, List<Bitmap> previews) {
        // Checked again on the main thread, since the fragment can leave between the post and the
        // run.
        if (isAdded()) {
            adapter.setFilters(filters, previews);
            // Reapplies the stored selection to the freshly filled adapter.
            adapter.setSelectedPosition(selectedPosition);
        }
    }

    @Override
    public void onFilterItemClick(FilterViewHolder holder, FilterItem item, int position, View v) {
        // A newly chosen filter starts at full intensity.
        intensity = 100;
        intensityBar.setProgress(intensity);
        // Because the reset above is programmatic, the host gets no applyFilterIntensity call for
        // it; it hears only of the new filter and its position.
        listener.selectFilter(item, position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Before onCreateView the adapter is null, and only the field keeps the position.
        if (adapter != null) {
            adapter.setSelectedPosition(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The filter's file is there now: its download mark goes. */
    public void onFilterDownloaded(int position) {
        // Skipped when the panel is not attached, where the adapter may not exist.
        if (isAdded()) {
            adapter.notifyItemChanged(position);
        }
    }

    public interface FilterListener {
        void selectFilter(FilterItem filterItem, int position);

        /** The filters' previews, index-aligned with them; called off the main thread. */
        List<Bitmap> buildFilterPreviews(List<FilterItem> filterItems);

        /** intensity: 0-100. */
        void applyFilterIntensity(int intensity);

        Bitmap renderFilterPreview(String config);
    }
}
