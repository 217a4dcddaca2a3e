/*
 * Robolectric tests for the album picker, run against MediaStoreFake, which setUp installs and
 * fills with three red PNGs. Each test starts the picker with an intent and taps rows by position
 * through tap, where the first tap opens the album. It then reads the returned images through
 * result, which also requires RESULT_OK.
 */
package com.darsh.multipleimageselect.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.R;
import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

import host.MediaStoreFake;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        MediaStoreFake.install();
        // The tests expect positions 0, 1 and 2 inside the album to hold the images with ids 1, 2
        // and 3.
        for (int id = 1; id <= 3; id++) {
            MediaStoreFake.save("img" + id + ".png", Color.RED, id * 1_000_000L);
        }
    }

    private static void tap(Activity activity, int position) {
        // Draining the main looper first lets pending loads and adapter updates finish, so the
        // rows exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.album_recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // fails the test with an exception.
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

        // With limit 2, the taps on positions 0 and 2 are kept in tap order and the third tap is
        // dropped, giving ids 1 and 3.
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
        // There is no done click: with type 1, the tap on position 1 finishes the picker with the
        // image of id 2.
        tap(activity, 1);

        ArrayList<Image> images = result(activity);
        assertEquals(1, images.size());
        assertEquals(mediaUri(2), images.get(0).uri);
    }

    /**
     * Builds the content Uri the picker returns for a media id by appending the id to the external
     * images Uri.
     */
    private static Uri mediaUri(long id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
}
