/*
 * Shows the host's sticker categories as a horizontal tab strip above a five-column grid of the
 * selected category's stickers, plus an opacity slider. The categories come from the host on a
 * worker thread started with each view. Once they arrive, the first category fills the grid, and
 * tapping a tab swaps the grid's icons. Opacity flows both ways: the slider sends 0-100 values to
 * the host, and the host's 0-255 drawable alpha is converted back onto the slider.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.sticker.StickerCategoryAdapter;
import com.solvenor.catcamera.adapter.sticker.StickerTabAdapter;
import com.solvenor.catcamera.adapter.sticker.models.StickerCategory;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.commom.BaseFragment;

import java.util.List;

/**
 * The sticker panel: the host's categories as tabs over a grid of their stickers (a tap adds one),
 * and the current sticker's opacity (0-100).
 */
public class StickerFragment extends BaseFragment implements StickerTabAdapter.StickerTabListener, StickerCategoryAdapter.StickerCategoryListener {

    private StickerListener listener;
    private StickerTabAdapter tabAdapter;
    /**
     * Fed both by the first loaded category and by each tab tap; it holds the icons that
     * onIconSelected indexes into.
     */
    private StickerCategoryAdapter iconAdapter;
    private SeekBar alphaBar;

    public static StickerFragment newInstance() {
        return new StickerFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement StickerListener, or this cast throws
        // ClassCastException.
        listener = (StickerListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_editor_sticker, container, false);
        tabAdapter = new StickerTabAdapter(getContext());
        tabAdapter.setListener(this);
        iconAdapter = new StickerCategoryAdapter(getContext());
        iconAdapter.setListener(this);
        RecyclerView tabs = v.findViewById(R.id.rv_tabs);
        tabs.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tabs.setAdapter(tabAdapter);
        RecyclerView icons = v.findViewById(R.id.rv_icons);
        icons.setLayoutManager(new GridLayoutManager(getContext(), 5));
        icons.setAdapter(iconAdapter);
        alphaBar = v.findViewById(R.id.seek_bar_alpha);
        // The slider opens at the current sticker's opacity rather than at a fixed value.
        setAlphaValue(listener.getStickerAlpha());
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic moves from setAlphaValue are not sent back, so only user drags
                // change the sticker.
                if (fromUser) {
                    listener.setStickerAlpha(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new Thread(this::loadCategories).start();
        return v;
    }

    /** Runs on a worker thread: the host reads the categories from assets and data files. */
    private void loadCategories() {
        List<StickerCategory> categories = listener.loadStickerCategories();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // An empty list leaves both strips blank; a non-empty one opens on category 0,
                // whose stickers fill the grid.
                if (isAdded() && !categories.isEmpty()) {
                    tabAdapter.setCategories(categories);
                    iconAdapter.setIcons(categories.get(0).getList());
                }
            });
        }
    }

    @Override
    public void onTabSelected(int position) {
        // Replaces the grid with the tapped category's icons; the tab list itself is left as it
        // is.
        iconAdapter.setIcons(tabAdapter.getCategory(position).getList());
    }

    @Override
    public void onIconSelected(int position) {
        listener.addSticker(iconAdapter.getIcon(position));
        // A new sticker is opaque.
        setAlphaValue(255);
    }

    /** Shows a sticker's drawable alpha (0-255) on the 0-100 slider. */
    public void setAlphaValue(int alpha) {
        if (alphaBar != null) {
            // Scales 0-255 to 0-100 with rounding: 255 gives 100, 128 gives round(50.2) = 50, and
            // 0 gives 0. The null check lets the host call this before the view exists, when it
            // does nothing.
            alphaBar.setProgress(Math.round(alpha * 100f / 255f));
        }
    }

    /** No sticker is being edited any more: the slider goes back to opaque. */
    public void clearSelection() {
        // 255 maps to 100 on the slider, the same state a freshly added sticker gets.
        setAlphaValue(255);
    }

    public interface StickerListener {
        /** Called off the main thread. */
        List<StickerCategory> loadStickerCategories();

        void addSticker(StickerIcon stickerIcon);

        /** The current sticker's drawable alpha, 0-255. */
        int getStickerAlpha();

        /** alpha: 0-100. */
        void setStickerAlpha(int alpha);
    }
}
