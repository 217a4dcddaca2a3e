/*
 * Queries MediaStore for the _ID and display name of external videos, newest DATE_ADDED first. It
 * shows the names in a plain ListView through a SimpleCursorAdapter. The _ID column is requested
 * because cursor adapters need a column named _id.
 */
package com.solvenor.photoediter.ui.selectvideo;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.solvenor.photoediter.common.BaseActivity;

/**
 * The device's videos, newest first.
 */
public class AlbumVideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // Flags 0 means the adapter neither observes nor requeries the cursor, so the list does
        // not change after it is shown.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
    }
}
