package com.solvenor.catcamera.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.frame.models.Background;
import com.solvenor.catcamera.utils.AppDataStore;
import com.solvenor.catcamera.utils.ColorPalette;

import java.util.List;

/**
 * The background panel: the blurred background's preview and blur level, the original photo, a
 * photo from the album, a downloadable background, a colour from the wheel or the palette. The
 * chosen background or colour is marked; the host applies every choice.
 */
public class FrameEditorFragment extends BaseFragment {

    private Bitmap blurredPreview;
    private List<Background> backgrounds;
    private int selectedBackground = -1, selectedColor = -1;
    private int blurProgress = 100;
    private ImageView previewView;
    private LinearLayout backgroundList, colorList;
    private EditorListener listener;

    /** blurred: the blurred photo the preview starts with. */
    public static FrameEditorFragment newInstance(Bitmap blurred) {
        FrameEditorFragment fragment = new FrameEditorFragment();
        fragment.blurredPreview = blurred;
        return fragment;
    }

    public static FrameEditorFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (EditorListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_frame_editor, container, false);
        previewView = v.findViewById(R.id.img_preview);
        previewView.setImageBitmap(blurredPreview);
        backgroundList = v.findViewById(R.id.background_list);
        colorList = v.findViewById(R.id.color_list);
        SeekBar seekBar = v.findViewById(R.id.seek_bar_blur);
        seekBar.setProgress(blurProgress);
        // made without a blurred photo (a collage of several photos): nothing to blur or go back to
        if (blurredPreview == null) {
            ((View) seekBar.getParent()).setVisibility(View.GONE);
            v.findViewById(R.id.btn_original).setVisibility(View.GONE);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    blurProgress = progress;
                    listener.onBlurChanged(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        v.findViewById(R.id.btn_original).setOnClickListener(view -> listener.onResetRequested());
        v.findViewById(R.id.btn_photo).setOnClickListener(view -> listener.onBackgroundRequested());
        v.findViewById(R.id.btn_color).setOnClickListener(view -> listener.openBackgroundColorPicker());

        if (backgrounds == null) {
            backgrounds = new Gson().fromJson(AppDataStore.getBackgroundsJson(), new TypeToken<List<Background>>() {
            }.getType());
        }
        for (int i = 0; i < backgrounds.size(); i++) {
            Background background = backgrounds.get(i);
            ImageView item = addItem(inflater, backgroundList, i == selectedBackground);
            Glide.with(this).load(background.getThumb()).into(item);
            item.setOnClickListener(view -> {
                setSelectedBackground(background);
                listener.onBackgroundSelected(background);
            });
        }
        List<String> colors = ColorPalette.getColors();
        for (int i = 0; i < colors.size(); i++) {
            int index = i;
            ImageView item = addItem(inflater, colorList, i == selectedColor);
            item.setImageDrawable(new ColorDrawable(Color.parseColor(colors.get(i))));
            item.setOnClickListener(view -> {
                mark(colorList, selectedColor = index);
                listener.onBackgroundColorSelected(colors.get(index));
            });
        }
        return v;
    }

    private static ImageView addItem(LayoutInflater inflater, LinearLayout list, boolean selected) {
        ImageView item = (ImageView) inflater.inflate(R.layout.list_item_sticker, list, false);
        item.setActivated(selected);
        list.addView(item);
        return item;
    }

    /** Marks the item at position (none for -1) of the list. */
    private static void mark(LinearLayout list, int position) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setActivated(i == position);
        }
    }

    public void setBlurredPreview(Bitmap bitmap) {
        blurredPreview = bitmap;
        if (previewView != null) {
            previewView.setImageBitmap(bitmap);
        }
    }

    /** An image background is shown again: no colour is chosen any more. */
    public void resetBackgroundState() {
        mark(colorList, selectedColor = -1);
    }

    /** Marks the background (e.g. once its download is done). */
    public void setSelectedBackground(Background background) {
        mark(backgroundList, selectedBackground = backgrounds.indexOf(background));
    }

    /** A colour is shown: no downloaded background is chosen any more. */
    public void clearBackgroundSelection() {
        mark(backgroundList, selectedBackground = -1);
    }

    public interface EditorListener {
        /** blur: 0 (none) to 1 (strongest). */
        void onBlurChanged(float blur);

        /** Back to the blurred photo itself. */
        void onResetRequested();

        /** Pick a photo from the album as the background. */
        void onBackgroundRequested();

        void openBackgroundColorPicker();

        void onBackgroundSelected(Background background);

        /** color: a palette colour as Color.parseColor reads it. */
        void onBackgroundColorSelected(String color);
    }
}
