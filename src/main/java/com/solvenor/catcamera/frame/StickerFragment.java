/*
 * Shows sticker categories as a horizontal tab strip above a five-column icon grid and passes a
 * picked icon to a StickerIconListener host. onCreateView wires both adapters, then a background
 * thread builds the category list. The list holds the asset category and then the new-sticker
 * category, each when present, followed by the categories parsed from stored JSON, each given a
 * tab drawable from the icon_array resource. The list is posted to the UI thread, which fills the
 * tabs and shows the first category's icons. Choosing a tab swaps the grid's icons and shows the
 * grid; choosing an icon hides it.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.adapter.sticker.StickerCategoryAdapter;
import com.solvenor.catcamera.adapter.sticker.StickerTabAdapter;
import com.solvenor.catcamera.adapter.sticker.models.StickerCategory;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.utils.AppDataStore;
import com.solvenor.catcamera.utils.AssetUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends BaseFragment implements StickerCategoryAdapter.StickerCategoryListener, StickerTabAdapter.StickerTabListener {


    /**
     * tabList (rv_icons) holds the category tabs, iconGrid (rv_category) the icon grid; see setupLists.
     */
    private RecyclerView tabList;
    private RecyclerView iconGrid;

    private StickerTabAdapter tabAdapter;
    private StickerCategoryAdapter iconAdapter;

    private StickerIconListener listener;

    /**
     * A named subclass lets Gson keep the element type of List<StickerCategory> at runtime.
     */
    class StickerCategoryTypeToken extends TypeToken<List<StickerCategory>> {
    }

    public StickerFragment() {
    }

    /**
     * Both adapters use this fragment as their listener, so tab and icon taps come back to
     * onTabSelected and onIconSelected.
     */
    private void setupLists() {
        this.tabAdapter = new StickerTabAdapter(getContext());
        this.tabAdapter.setListener(this);

        this.iconAdapter = new StickerCategoryAdapter(getContext());
        this.iconAdapter.setListener(this);

        iconGrid.setAdapter(iconAdapter);
        iconGrid.setLayoutManager(new GridLayoutManager(getContext(), 5));

        tabList.setAdapter(tabAdapter);
        tabList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

    }

    private void applyCategories(List<StickerCategory> list) {
        // Skipped when the fragment is no longer added by the time the background result arrives.
        // The grid shows the first entry's icons, so the initial grid matches the first tab.
        if(isAdded()){
            this.tabAdapter.setCategories(list);
            StickerCategory category = list.get(0);
            iconAdapter.setIcons(category.getList());
        }

    }

    private void loadCategories() {
        // Runs on a worker thread. The asset categories are gathered only inside this check, so
        // nothing is loaded when no categories are stored.
        if (AppDataStore.hasStickerCategories()) {

            if (getContext() == null) {
                return;
            }
            Gson gson = new Gson();
            List<StickerCategory> customCategories = new ArrayList<>();

            StickerCategory pinnedCategory = AssetUtils.loadAssetStickers(getContext());
            if (pinnedCategory != null) {
                customCategories.add(pinnedCategory);
            }

            StickerCategory favoriteCategory = AssetUtils.loadNewStickers(getContext());
            if (favoriteCategory != null) {
                customCategories.add(favoriteCategory);
            }

            List<StickerCategory> categories = gson.fromJson(AppDataStore.getStickerCategoriesJson(), new StickerCategoryTypeToken().getType());

            if (getActivity() == null) {
                return;
            }
            TypedArray typedArray = getActivity().getResources().obtainTypedArray(R.array.icon_array);
            // The index counts only the stored categories. Example: with both asset categories
            // present and three stored ones, icon_array entries 0 to 2 go to list positions 2 to
            // 4. An entry that is not a resource falls back to no_image.
            for (int i = 0; i < categories.size(); i++) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), typedArray.getResourceId(i, R.drawable.no_image));
                categories.get(i).setDrawable(drawable);
            }
            // Releases the TypedArray after every drawable has been read.
            typedArray.recycle();
            customCategories.addAll(categories);

            getActivity().runOnUiThread(() -> applyCategories(customCategories));
        }
    }

    private void startLoading() {
        new Thread(this::loadCategories).start();
    }

    public static StickerFragment newInstance() {
        return new StickerFragment();
    }

    @Override
    public void onTabSelected(int position) {
        StickerCategory category = this.tabAdapter.getCategory(position);
        // Also shows the grid again after onIconSelected hid it, so a tab tap reopens the icons.
        iconAdapter.setIcons(category.getList());
        if (iconGrid.getVisibility() == View.GONE) {
            iconGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onIconSelected(int position) {
        // The grid is hidden first, so the picker closes even when no host listener is attached.
        iconGrid.setVisibility(View.GONE);
        if (listener != null) {
            listener.onStickerSelected(iconAdapter.getIcon(position));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StickerIconListener) {
            listener = (StickerIconListener) getContext();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sticker, container, false);
        this.iconGrid = v.findViewById(R.id.rv_category);
        this.tabList = v.findViewById(R.id.rv_icons);

        setupLists();
        startLoading();

        return v;
    }

    public interface StickerIconListener {
        void onStickerSelected(StickerIcon icon);
    }

}
