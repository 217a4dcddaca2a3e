package com.solvenor.photoediter.ui;

import com.solvenor.photoediter.ui.filters.ImageFiltersActivity;

/**
 * The result screen: the finished picture (data uri) with save and share, and no list.
 */
public class DoneActivity2 extends ImageFiltersActivity {

    @Override
    protected String[] itemNames() {
        return new String[0];
    }
}
