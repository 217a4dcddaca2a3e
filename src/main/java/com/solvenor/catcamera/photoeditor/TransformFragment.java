/*
 * Four buttons that each send one EditAction (crop, horizontal flip, vertical flip, rotate) to the
 * host activity, which does the transform; the panel keeps no state of its own.
 */
package com.solvenor.catcamera.photoeditor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;

import edit.EditAction;

/** The transform panel: crop, flip horizontally or vertically, rotate. */
public class TransformFragment extends BaseFragment {

    private TransformListener listener;

    public static TransformFragment newInstance() {
        return new TransformFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement TransformListener, or this cast throws
        // ClassCastException.
        listener = (TransformListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transform, container, false);
        v.findViewById(R.id.btn_crop).setOnClickListener(view -> listener.onEditAction(EditAction.CROP));
        v.findViewById(R.id.btn_flip_horizontal).setOnClickListener(view -> listener.onEditAction(EditAction.FLIP_HORIZONTAL));
        v.findViewById(R.id.btn_flip_vertical).setOnClickListener(view -> listener.onEditAction(EditAction.FLIP_VERTICAL));
        v.findViewById(R.id.btn_rotate).setOnClickListener(view -> listener.onEditAction(EditAction.ROTATE));
        return v;
    }

    public interface TransformListener {
        /**
         * Called on the main thread from a button click, once per tap, with one of the four
         * actions above.
         */
        void onEditAction(EditAction editAction);
    }
}
