/*
 * Shows the filters from the app's JSON data as a horizontal list with previews made on a small
 * sample image, plus an intensity slider. Filter taps go straight from the adapter to the host
 * activity, which must implement both FilterItemListener and FilterAllFragmentListener since both
 * are cast from it. The host learns when the panel resumes or pauses and when the slider is
 * released. Previews are rendered on a worker thread and handed to the adapter on the UI thread.
 */
package com.solvenor.catcamera.freestyle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.utils.AppDataStore;

import org.wysaid.nativePort.CGENativeLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel: the filters of the data file, each previewed on a sample image, and an
 * intensity slider. A tap on a filter goes to the host (a FilterItemListener), which applies it.
 */
public class FilterAllFragment extends BaseFragment {

    public interface FilterAllFragmentListener {
        /** intensity: 0..1, told when the slider is let go. */
        void onFilterIntensityChanged(float intensity);

        void onToolPanelOpened();

        void onToolPanelClosed();
    }

    private static final int PREVIEW_SIZE = 96;

    /**
     * Set before previews are drawn so the native library can read each filter's lookup table.
     */
    private CGENativeLibrary.LoadImageCallback loadImageCallback;
    private List<FilterItem> filters;
    private FilterAdapter adapter;
    /**
     * Kept outside the view so a recreated adapter reselects the same filter.
     */
    private int selectedFilter;

    public static FilterAllFragment newInstance() {
        return new FilterAllFragment();
    }

    /** Reads the lookup tables of the previews. */
    public void setLoadImageCallback(CGENativeLibrary.LoadImageCallback loadImageCallback) {
        this.loadImageCallback = loadImageCallback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter_all, container, false);
        // The JSON is parsed again each time the view is created.
        filters = new Gson().fromJson(AppDataStore.getFiltersJson(), new TypeToken<List<FilterItem>>() {
        }.getType());
        // A host that does not implement FilterItemListener throws ClassCastException here.
        adapter = new FilterAdapter((FilterItemListener) requireActivity());
        adapter.setSelectedPosition(selectedFilter);
        RecyclerView list = v.findViewById(R.id.rv_filters);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        loadPreviews();
        SeekBar seekBar = v.findViewById(R.id.seek_intensity);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((FilterAllFragmentListener) requireActivity()).onFilterIntensityChanged(seekBar.getProgress() / 100f);
            }
        });
        return v;
    }

    /** Each filter over the app's icon, made off the main thread. */
    private void loadPreviews() {
        // The icon is decoded on the main thread while the fragment is attached; only scaling and
        // filtering run on the worker.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        new Thread(() -> {
            Bitmap sample = Bitmap.createScaledBitmap(icon, PREVIEW_SIZE, PREVIEW_SIZE, true);
            if (loadImageCallback != null) {
                // This callback is global to the native library, so it is set again before
                // filtering.
                CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);
            }
            List<Bitmap> previews = new ArrayList<>();
            for (FilterItem filter : filters) {
                // Every preview is made at full intensity 1 on the same 96 by 96 sample.
                previews.add(CGENativeLibrary.filterImage_MultipleEffects(sample, filter.getCgeConfig(), 1f));
            }
            // The result is dropped if the fragment has left its activity meanwhile.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> adapter.setFilters(filters, previews));
            }
        }).start();
    }

    /** The filter's lookup table is in: its preview is made again. */
    public void onFilterDownloaded(int position) {
        // The position is unused: all previews are rebuilt, and only once the view exists.
        if (adapter != null) {
            loadPreviews();
        }
    }

    public void setSelectedFilter(int position) {
        selectedFilter = position;
        if (adapter != null) {
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FilterAllFragmentListener) requireActivity()).onToolPanelOpened();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FilterAllFragmentListener) requireActivity()).onToolPanelClosed();
    }
}
