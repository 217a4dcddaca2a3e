/*
 * Hosts an ImageDetailToolsView with its to-top, zoom-in, zoom-out and rotate controls hidden, and
 * forwards the view's clicks to the host when the host implements DetailToolsListener.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.widget.ImageDetailToolsView;

public class DetailToolsFragment extends BaseFragment {

    private ImageDetailToolsView toolsView;

    /**
     * Captured in onAttach, which the lifecycle runs before onCreateView, so it is ready when the
     * tools view is wired up.
     */
    private ImageDetailToolsView.DetailToolsListener listener;

    public DetailToolsFragment() {
    }


    public static DetailToolsFragment newInstance() {
        return new DetailToolsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImageDetailToolsView.DetailToolsListener) {
            this.listener = (ImageDetailToolsView.DetailToolsListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_tools, container, false);
        this.toolsView = v.findViewById(R.id.detail_tools_view);
        // Without a listening host, this fragment sets no click listener on the tools view and its
        // taps are not forwarded.
        if (this.listener != null) {
            this.toolsView.setOnFrameDetailToolsClickListener(this.listener);
        }
        // GONE rather than INVISIBLE, so the hidden controls take no space in the tools view's
        // layout.
        this.toolsView.setToTopVisibility(View.GONE);
        this.toolsView.setZoomInVisibility(View.GONE);
        this.toolsView.setZoomOutVisibility(View.GONE);
        this.toolsView.setRotateVisibility(View.GONE);
        return v;
    }

}
