/*
 * Shows a grid of Frame items, with the list and the column count passed in as arguments by
 * newInstance. onCreate copies both into fields. onCreateView builds a FrameAdapter over the
 * frames and a GridLayoutManager with that span count, and onViewCreated then clears the
 * arguments. Selections go to the host when it implements FrameAdapter.OnFrameSelectedListener,
 * and clearSelection lets callers reset the adapter's selection.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.frame.models.Frame;

import java.util.ArrayList;

public class FrameListFragment extends BaseFragment {


    private static final String FRAMES_KEY = "frame_list";
    private static final String SPAN_COUNT_KEY = "span_count";

    private RecyclerView recyclerView;

    private FrameAdapter adapter;
    private FrameAdapter.OnFrameSelectedListener listener;

    private ArrayList<Frame> frames;
    private int spanCount;

    public FrameListFragment() {
    }

    /**
     * Frames are stored as a parcelable list, so Frame must be Parcelable; spanCount becomes the
     * number of grid columns.
     */
    public static FrameListFragment newInstance(ArrayList<Frame> frames, int spanCount) {
        Bundle args = new Bundle();

        args.putParcelableArrayList(FRAMES_KEY, frames);
        args.putInt(SPAN_COUNT_KEY, spanCount);

        FrameListFragment fragment = new FrameListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Needs onCreateView to have run first, because the adapter is created only there.
     */
    public void clearSelection() {
        this.adapter.refreshSelection();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FrameAdapter.OnFrameSelectedListener) {
            this.listener = (FrameAdapter.OnFrameSelectedListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.frames = getArguments().getParcelableArrayList(FRAMES_KEY);
            // Falls back to 3 columns when the span key is absent.
            this.spanCount = getArguments().getInt(SPAN_COUNT_KEY, 3);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_frame_list, container, false);
        this.recyclerView = v.findViewById(R.id.rv_frame_list);
        // Built over the frames read in onCreate, which the fragment lifecycle runs before this
        // method.
        this.adapter = new FrameAdapter(getContext(), this.frames);
        if (this.listener != null) {
            this.adapter.setListener(this.listener);
        }

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), this.spanCount));

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The values were already copied into fields in onCreate, so clearing the bundle does not
        // change the current grid.
        if (getArguments() != null) {
            getArguments().clear();
        }
    }
}
