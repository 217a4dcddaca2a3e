/*
 * A panel that lets the user pick a brush, its size on a 0-100 slider and its colour, and passes
 * each choice to the host activity through BrushListener. The host owns the drawing view: the
 * panel reads the current size from it once, when the view is made, and otherwise only sends
 * requests. The host pushes size changes back through setBrushWidthProgress.
 */
package com.solvenor.catcamera.photoeditor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raed.drawingview.DrawingView;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;

/** The brush panel: the brush, its size (0-100) and its colour. */
public class BrushFragment extends BaseFragment {

    private BrushListener listener;
    private SeekBar sizeBar;

    public static BrushFragment newInstance() {
        return new BrushFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement BrushListener; any other host makes this cast throw
        // ClassCastException.
        listener = (BrushListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_brush, container, false);
        sizeBar = v.findViewById(R.id.seek_bar_size);
        // The slider starts at the drawing view's brush size (0-2).
        setBrushWidthProgress((int) (listener.getDrawingView().getBrushSettings().getSelectedBrushSize() / 2 * 100));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user go to the host, so setBrushWidthProgress moving the
                // slider does not send the same size back as a new request.
                if (fromUser) {
                    listener.setBrushSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        v.findViewById(R.id.btn_brush_pen).setOnClickListener(view -> listener.setBrushWidth(0));
        v.findViewById(R.id.btn_brush_marker).setOnClickListener(view -> listener.setBrushWidth(1));
        v.findViewById(R.id.btn_color).setOnClickListener(view -> listener.openBrushColorPicker());
        return v;
    }

    /** Shows the selected brush's size on the slider (0-100). */
    public void setBrushWidthProgress(int progress) {
        // Needs the view: sizeBar is set only in onCreateView, so this must not run before it.
        sizeBar.setProgress(progress);
    }

    public interface BrushListener {
        DrawingView getDrawingView();

        /** Selects the brush (0 pen, 1 marker); the host shows its size with setBrushWidthProgress. */
        void setBrushWidth(int brush);

        /** size: 0-100. */
        void setBrushSize(int size);

        void openBrushColorPicker();

        void onBrushCanceled();
    }
}
