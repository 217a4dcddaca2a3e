package com.solvenor.catcamera.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.widget.ImageDetailToolsView;

/** The panel of tools for the tapped photo; the host, a DetailToolsListener, runs them. */
public class ToolsFragment extends BaseFragment {

    private static final String SINGLE_KEY = "single";

    public static ToolsFragment newInstance(boolean single) {
        ToolsFragment fragment = new ToolsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SINGLE_KEY, single);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageDetailToolsView toolsView = new ImageDetailToolsView(getContext(), null);
        if (getActivity() instanceof ImageDetailToolsView.DetailToolsListener) {
            toolsView.setOnFrameDetailToolsClickListener((ImageDetailToolsView.DetailToolsListener) getActivity());
        }
        // a single photo fills its shape, so it is not zoomed (guess: what the flag is for)
        if (requireArguments().getBoolean(SINGLE_KEY)) {
            toolsView.setZoomInVisibility(View.GONE);
            toolsView.setZoomOutVisibility(View.GONE);
        }
        return toolsView;
    }
}
