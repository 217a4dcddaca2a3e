package com.darsh.multipleimageselect.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.R;
import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectActivityTest {

    /** A device gallery of three images in one album. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= 3; id++) {
                cursor.addRow(new Object[]{id, "img" + id + ".jpg", "Camera"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
    }

    private static void tap(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.album_recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static ArrayList<Image> result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableArrayListExtra("images");
    }

    @Test
    public void picksUpToTheLimit() {
        Activity activity = Robolectric.buildActivity(AlbumSelectActivity.class,
                new Intent().putExtra("type", 0).putExtra("limit", 2)).setup().get();
        tap(activity, 0); // the album
        tap(activity, 0);
        tap(activity, 2);
        tap(activity, 1); // over the limit
        activity.findViewById(R.id.album_done).performClick();

        ArrayList<Image> images = result(activity);
        assertEquals(2, images.size());
        assertEquals(mediaUri(1), images.get(0).uri);
        assertEquals(mediaUri(3), images.get(1).uri);
    }

    @Test
    public void typeOnePicksOneImageWithATap() {
        Activity activity = Robolectric.buildActivity(AlbumSelectActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        tap(activity, 0);
        tap(activity, 1);

        ArrayList<Image> images = result(activity);
        assertEquals(1, images.size());
        assertEquals(mediaUri(2), images.get(0).uri);
    }

    private static Uri mediaUri(long id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
}
