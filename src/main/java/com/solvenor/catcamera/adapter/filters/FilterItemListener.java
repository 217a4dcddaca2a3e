package com.solvenor.catcamera.adapter.filters;

import android.view.View;

/** Hears a tap on a filter in a FilterAdapter. */
public interface FilterItemListener {
    void onFilterItemClick(FilterViewHolder holder, FilterItem item, int position, View v);
}
