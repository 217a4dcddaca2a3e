/*
 * Base of the one-slider panels: a subclass gives the maximum and handles each new value, and is
 * made through withValue so that its arguments hold the start value. Each change is written back
 * into the arguments before onValueChanged runs, so a view made again starts at the last value.
 */
package com.solvenor.catcamera.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenor.catcamera.commom.BaseFragment;

/** A panel of one slider, from 0 to max, that starts at (and keeps) its "value" argument. */
abstract class SliderFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private static final String VALUE_KEY = "value";

    static <T extends SliderFragment> T withValue(T fragment, int value) {
        Bundle args = new Bundle();
        args.putInt(VALUE_KEY, value);
        fragment.setArguments(args);
        return fragment;
    }

    abstract int getMax();

    abstract void onValueChanged(int value);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(getMax());
        // The maximum is set first because setProgress clamps to the current maximum.
        seekBar.setProgress(requireArguments().getInt(VALUE_KEY));
        // The listener is attached after the start value is set, so that value is not reported.
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code are stored and reported too, since fromUser is not checked.
        requireArguments().putInt(VALUE_KEY, progress);
        onValueChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
