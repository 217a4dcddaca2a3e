/*
 * Reads the frame list with Gson from the JSON that AppDataStore returns, each time its view is
 * made, and puts a FrameListFragment with that list and the column count from its arguments into
 * the frames_list container as a child fragment. It keeps that child so that
 * refreshCurrentFragment can clear its mark.
 */
package com.solvenor.catcamera.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.frame.models.Frame;
import com.solvenor.catcamera.utils.AppDataStore;

import java.util.ArrayList;

/** The frames of the app's frame data file, shown by a FrameListFragment of the given column count. */
public class FrameTypesFragment extends BaseFragment {

    private static final String SPAN_COUNT_KEY = "span_count";

    /**
     * Replaced by a new child each time the view is made.
     */
    private FrameListFragment currentFragment;

    public static FrameTypesFragment newInstance(int spanCount) {
        Bundle args = new Bundle();
        args.putInt(SPAN_COUNT_KEY, spanCount);
        FrameTypesFragment fragment = new FrameTypesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Clears the mark of the chosen frame in the shown list. */
    public void refreshCurrentFragment() {
        // Does nothing while the child has no view, before it is created or after it is destroyed.
        if (currentFragment != null && currentFragment.getView() != null) {
            currentFragment.clearSelection();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frames_types, container, false);
        ArrayList<Frame> frames = new Gson().fromJson(AppDataStore.getFramesJson(), new TypeToken<ArrayList<Frame>>() {
        }.getType());
        currentFragment = FrameListFragment.newInstance(frames, requireArguments().getInt(SPAN_COUNT_KEY));
        // Made through the child fragment manager, so the list lives and dies with this fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.frames_list, currentFragment).commit();
        return v;
    }
}
