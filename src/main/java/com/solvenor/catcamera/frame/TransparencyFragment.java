/*
 * Pairs a transparency seek bar with an embedded FrameTypesFragment and reports each progress
 * change to a host that implements TransparencyListener. onCreate reads the start value from the
 * TRANSPARENT_KEY argument, onCreateView applies it to the seek bar, and onViewCreated clears the
 * arguments. clearFrameSelection asks the child fragment to refresh its current page.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;

public class TransparencyFragment extends BaseFragment {


    public static final String TRANSPARENT_KEY = "transparent";


    private SeekBar seekBar;

    /**
     * Read from the arguments in onCreate. Bundle.getInt returns 0 when the key is absent, which
     * is the case with newInstance because it sets no arguments.
     */
    private int transparency;

    private FrameTypesFragment optionsFragment;

    private TransparencyListener listener;

    public TransparencyFragment() {
    }

    public static TransparencyFragment newInstance() {
        return new TransparencyFragment();
    }


    /**
     * Does nothing until onCreateView has created the child fragment.
     */
    public void clearFrameSelection() {
        if (this.optionsFragment != null) {
            this.optionsFragment.refreshCurrentFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransparencyListener) {
            this.listener = (TransparencyListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.transparency = getArguments().getInt(TRANSPARENT_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transparency, container, false);
        this.seekBar = v.findViewById(R.id.seek_bar);
        // Each view creation builds a fresh child and replaces whatever the container held, so
        // optionsFragment always refers to the current child.
        this.optionsFragment = FrameTypesFragment.newInstance(1);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container, this.optionsFragment);
        transaction.commit();

        // Applied before the change listener is attached, so the start value is not sent back to
        // the host.
        this.seekBar.setProgress(this.transparency);

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reports every change, whether it comes from the user or from code, because
                // fromUser is not checked.
                if (listener != null) {
                    listener.onTransparencyChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            getArguments().clear();
        }
    }

    public interface TransparencyListener {
        void onTransparencyChanged(int progress);
    }
}
