/*
 * Tests the free-style collage screen under Robolectric. It opens the screen with a red and a blue
 * photo as stickers, then checks the saved image's colours at fixed fractions, a filter's effect
 * on both photos, and the canvas shape after a ratio choice. Expected filtered colours come from
 * running the same native filter library on a single pixel, so the test doesn't hard-code what a
 * filter produces. Tool panels are driven through tagged buttons and the items of their
 * RecyclerViews, with the main looper drained after each click.
 */
package com.solvenor.catcamera.freestyle;

import static host.Photos.assertColorAt;
import static host.Photos.assertSharesGalleryImage;
import static host.Photos.picked;
import static host.Photos.save;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.frame.ToolType;
import com.xiaopo.flying.sticker.StickerView;

import org.wysaid.nativePort.CGENativeLibrary;

import java.util.ArrayList;
import java.util.List;

import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeStyleActivityTest {

    /** Opens the screen with a red and a blue photo, once both are on the canvas. */
    private static FreeStyleActivity openTwo() throws Exception {
        // The photos go in as a parcelable list extra under list_image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreeStyleActivity.class)
                .putParcelableArrayListExtra("list_image", new ArrayList<>(List.of(picked(Color.RED, Color.RED), picked(Color.BLUE, Color.BLUE))));
        FreeStyleActivity activity = Robolectric.buildActivity(FreeStyleActivity.class, intent).setup().get();
        StickerView canvas = activity.findViewById(R.id.sticker_view);
        // Waits until the canvas has a current sticker, the sign that the photos have been placed.
        Wait.until(() -> canvas.getCurrentSticker() != null);
        return activity;
    }

    /** Opens the tool's panel and taps its list's item at position, once the list shows it. */
    private static void choose(FreeStyleActivity activity, ToolType tool, int position) throws InterruptedException {
        // Tool buttons are found by their ToolType tag inside the tools bar.
        activity.findViewById(R.id.tools).findViewWithTag(tool).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel's first child is either the list itself or a layout that holds the filter
        // list, so both shapes are handled.
        View content = ((ViewGroup) activity.findViewById(R.id.tools_content_container)).getChildAt(0);
        RecyclerView list = content instanceof RecyclerView ? (RecyclerView) content : content.findViewById(R.id.rv_filters);
        // The item may not be laid out yet, and clicking before then would hit a null holder.
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour the filter renderer makes of colour under config. */
    private static int filtered(int colour, String config) {
        // A 1 by 1 ARGB bitmap of the colour, run through the native filter at intensity 1f, gives
        // the exact colour the screen should produce, e.g. red under "@adjust saturation 0".
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(colour);
        return CGENativeLibrary.filterImage_MultipleEffects(pixel, config, 1f).getPixel(0, 0);
    }

    @Test
    public void twoPhotosAreSavedInOneImageAndShared() throws Exception {
        FreeStyleActivity activity = openTwo();
        Bitmap saved = save(activity, 1);
        // Red fills the top-left quarter and blue the bottom-right, while the white background
        // shows top-right, where neither photo lies.
        assertColorAt(Color.RED, saved, 0.25f, 0.25f);
        assertColorAt(Color.BLUE, saved, 0.75f, 0.75f);
        assertColorAt(Color.WHITE, saved, 0.75f, 0.25f);
        assertSharesGalleryImage(1);
    }

    @Test
    public void theFilterChangesEveryPhotoAndTheRatioShapesTheCanvas() throws Exception {
        FreeStyleActivity activity = openTwo();
        // Item 1 of the filter list is the one checked below with "@adjust saturation 0".
        choose(activity, ToolType.FILTER_TYPE, 1);
        // The filter must reach both photos before saving, so the right-hand button is tapped and
        // the looper drained first.
        activity.findViewById(R.id.img_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap saved = save(activity, 1);
        // "Mono" over both photos
        assertColorAt(filtered(Color.RED, "@adjust saturation 0"), saved, 0.25f, 0.25f);
        assertColorAt(filtered(Color.BLUE, "@adjust saturation 0"), saved, 0.75f, 0.75f);
        // Item 2 of the ratio list must reshape the canvas.
        choose(activity, ToolType.RATIO_TYPE, 2);
        View canvas = activity.findViewById(R.id.sticker_view);
        // Width over height must land within 0.02 of 4/3, about 1.333, e.g. 400 by 300.
        assertEquals(4f / 3, (float) canvas.getWidth() / canvas.getHeight(), 0.02f);
    }
}
