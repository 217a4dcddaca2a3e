package com.solvenor.catcamera.freestyle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.cropper.AspectRatio;
import com.solvenor.catcamera.adapter.cropper.OnRatioSelectedListener;
import com.solvenor.catcamera.adapter.cropper.RatioAdapter;
import com.solvenor.catcamera.commom.BaseFragment;

/**
 * The ratio panel: the canvas takes a fixed ratio, or ("Free", position 0) fits the photo in full
 * screen.
 */
public class RatioFragment extends BaseFragment implements OnRatioSelectedListener {

    private static final String ARG_FULLSCREEN = "fullscreen";

    private RatioListener listener;
    private RatioAdapter adapter;
    private int selectedRatio;

    /** fullscreen: whether the canvas starts fitted to the photo. */
    public static RatioFragment newInstance(boolean fullscreen) {
        RatioFragment fragment = new RatioFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FULLSCREEN, fullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (RatioListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.editor_strip_height));
        recyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.editor_panel));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new RatioAdapter(this);
        adapter.setSelected(selectedRatio);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /** Marks the ratio at position (of RatioAdapter's list) as the one the canvas has. */
    public void setSelectedRatio(int position) {
        selectedRatio = position;
        if (adapter != null) {
            adapter.setSelected(position);
        }
    }

    @Override
    public void onRatioSelected(int position) {
        selectedRatio = position;
        boolean fullscreen = position == 0;
        // Only a change of mode is passed on: leaving fullscreen shows the canvas at its last ratio.
        if (fullscreen != requireArguments().getBoolean(ARG_FULLSCREEN)) {
            requireArguments().putBoolean(ARG_FULLSCREEN, fullscreen);
            listener.setFullscreen(fullscreen);
        }
        if (!fullscreen) {
            AspectRatio ratio = adapter.getRatio(position);
            listener.onImageSizeChanged(ratio.getRatioX(), ratio.getRatioY());
        }
    }

    public interface RatioListener {
        /** The canvas takes the ratio width:height. */
        void onImageSizeChanged(int width, int height);

        /** true: the canvas fits the photo in full screen; false: it keeps its ratio. */
        void setFullscreen(boolean fullscreen);
    }
}
