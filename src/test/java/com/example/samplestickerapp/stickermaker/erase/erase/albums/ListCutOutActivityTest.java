/*
 * Drives the cut-out picker under Robolectric through three states. With an empty cut-out folder
 * it shows its empty view. With two files in that folder it lists both, newest first. When started
 * for a result, a tap on the first row finishes it with RESULT_OK and that file's Uri. The test
 * writes its files into the folder that PastePhotoHelper returns, after PastePhotoHelper.init has
 * been given the application.
 */
package com.example.samplestickerapp.stickermaker.erase.erase.albums;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.pastephoto.utils.PastePhotoHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cutewallpapersstudio.auto.background.eraser.R;

@RunWith(RobolectricTestRunner.class)
public class ListCutOutActivityTest {

    /**
     * Creates an empty file in the cut-out folder and sets its modified time, so the order of the
     * list depends only on the timestamp passed in.
     */
    private static File cutOut(String name, long modified) throws Exception {
        File file = new File(PastePhotoHelper.getCutOutFolder(RuntimeEnvironment.getApplication()), name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsTheCutOutsNewestFirstAndReturnsTheTappedOne() throws Exception {
        PastePhotoHelper.init(RuntimeEnvironment.getApplication());
        Activity empty = Robolectric.setupActivity(ListCutOutActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.cutout_empty).getVisibility());

        // The older file is created first but gets the smaller time (1,000,000 ms against
        // 2,000,000 ms), so finding the newer one at position 0 shows the list is sorted by time,
        // not by creation.
        cutOut("old.png", 1_000_000);
        File newest = cutOut("new.png", 2_000_000);
        Activity activity = Robolectric.setupActivity(ListCutOutActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.cutout_empty).getVisibility());
        RecyclerView recycler = activity.findViewById(R.id.cutout_recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());

        // started for a result (by the paste screen), a tap returns the cut-out
        shadowOf(activity).setCallingActivity(new ComponentName(activity, Activity.class));
        // Idling the main looper lets the list lay out its rows, so that position 0 has a view
        // holder to click.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(newest), shadowOf(activity).getResultIntent().getData());
    }
}
