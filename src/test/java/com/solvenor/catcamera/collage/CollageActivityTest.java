/*
 * Drives the collage screen under Robolectric with picked photos that each have two colours. Each
 * test checks the saved image by sampling it at fractions of its size. Tools are opened from the
 * tool bar by their ToolType tag, and piece actions by a tag holding a string resource id in the
 * panel container. Each tap or click is followed by idling the main looper. Photos that load off
 * the main thread are waited for, either by loading_bar turning GONE or by redrawing the collage
 * until a pixel shows the expected colour.
 */
package com.solvenor.catcamera.collage;

import static host.Photos.assertColorAt;
import static host.Photos.assertSharesGalleryImage;
import static host.Photos.picked;
import static host.Photos.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.CropImageActivity;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.frame.ToolType;
import com.solvenor.catcamera.utils.ColorPalette;

import java.util.ArrayList;
import java.util.List;

import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CollageActivity open(Image... photos) throws InterruptedException {
        // The photos go in as the list_image extra, and the screen is ready once loading_bar is
        // GONE.
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, new Intent(app, CollageActivity.class)
                .putParcelableArrayListExtra("list_image", new ArrayList<>(List.of(photos)))).setup().get();
        Wait.until(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return activity;
    }

    private CollageActivity openThree() throws Exception {
        return open(picked(Color.RED, Color.YELLOW), picked(Color.GREEN, Color.CYAN), picked(Color.BLUE, Color.MAGENTA));
    }

    private static void click(Activity activity, int panel, Object tag) {
        // Looks up the view by tag inside the given container, so the same helper serves both the
        // tool bar and the piece actions.
        activity.findViewById(panel).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the open tool panel. */
    private static View panel(Activity activity) {
        // The open tool panel is the first child of tools_content_container.
        return ((ViewGroup) activity.findViewById(R.id.tools_content_container)).getChildAt(0);
    }

    /** Taps the collage at (fx, fy), fractions of its size. */
    private static void tap(Activity activity, float fx, float fy) {
        View puzzle = activity.findViewById(R.id.puzzle);
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same time and place makes a tap with no movement.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fx * puzzle.getWidth(), fy * puzzle.getHeight(), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the collage on screen has that colour at (fx, fy), fractions of its size (a new photo loads off the main thread). */
    private static void waitUntilShown(Activity activity, int color, float fx, float fy) throws InterruptedException {
        View collage = activity.findViewById(R.id.puzzleContainer);
        // One bitmap the size of the container is reused: each attempt redraws the whole collage
        // into it and compares one pixel exactly, with no tolerance.
        Bitmap shown = Bitmap.createBitmap(collage.getWidth(), collage.getHeight(), Bitmap.Config.ARGB_8888);
        Wait.until(() -> {
            collage.draw(new Canvas(shown));
            return shown.getPixel((int) (fx * shown.getWidth()), (int) (fy * shown.getHeight())) == color;
        });
    }

    @Test
    public void threePhotosFillAThreePieceLayoutThatIsSavedAndShared() throws Exception {
        CollageActivity activity = openThree();
        Bitmap saved = save(activity, 1);
        // the first layout for three: one photo on top, two below
        assertColorAt(Color.RED, saved, 0.25f, 0.25f);
        assertColorAt(Color.YELLOW, saved, 0.75f, 0.25f);
        // If the two lower pieces split the width evenly, 0.15 and 0.65 fall in the left,
        // first-colour half of each piece, giving green and blue.
        assertColorAt(Color.GREEN, saved, 0.15f, 0.75f);
        assertColorAt(Color.BLUE, saved, 0.65f, 0.75f);

        assertSharesGalleryImage(1);
    }

    @Test
    public void anotherLayoutRelaysThePhotos() throws Exception {
        CollageActivity activity = openThree();
        click(activity, R.id.collage_tools, ToolType.LAYOUT_TYPE);
        RecyclerView layouts = (RecyclerView) panel(activity);
        // Position 1 is the second layout offered for three photos.
        layouts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Changing the layout loads the photos again, so the test waits for the loading bar once
        // more.
        Wait.until(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        Bitmap saved = save(activity, 1);
        // two photos on top, one below
        assertColorAt(Color.RED, saved, 0.15f, 0.25f);
        assertColorAt(Color.GREEN, saved, 0.65f, 0.25f);
        assertColorAt(Color.BLUE, saved, 0.25f, 0.75f);
    }

    @Test
    public void replaceFlipAndRotateChangeTheTappedPieces() throws Exception {
        CollageActivity activity = openThree();
        // Tapping selects the top piece, and its actions then appear in tools_content_container.
        tap(activity, 0.25f, 0.25f);
        click(activity, R.id.tools_content_container, R.string.detail_replace);
        // Replace starts a picker for a result, and the test answers it with one new photo under
        // the images extra.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<Image> picked = new ArrayList<>(List.of(picked(Color.BLACK, Color.GRAY)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        waitUntilShown(activity, Color.BLACK, 0.25f, 0.25f);

        // The flip acts on the replaced piece, which is still selected.
        click(activity, R.id.tools_content_container, R.string.detail_flip_horizontal);
        tap(activity, 0.25f, 0.75f);
        // The bottom-left piece is selected next and rotated.
        click(activity, R.id.tools_content_container, R.string.detail_rotate);
        Bitmap saved = save(activity, 1);
        // the new photo, mirrored: grey left, black right
        assertColorAt(Color.GRAY, saved, 0.25f, 0.25f);
        assertColorAt(Color.BLACK, saved, 0.75f, 0.25f);
        // the second photo turned a quarter: green above, cyan below
        assertColorAt(Color.GREEN, saved, 0.4f, 0.6f);
        assertColorAt(Color.CYAN, saved, 0.1f, 0.9f);
        assertColorAt(Color.BLUE, saved, 0.65f, 0.75f);
    }

    @Test
    public void borderAndCornerChangeTheSavedImage() throws Exception {
        CollageActivity activity = openThree();
        click(activity, R.id.collage_tools, ToolType.BORDER_TYPE);
        ((SeekBar) panel(activity)).setProgress(0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.CORNER_TYPE);
        ((SeekBar) panel(activity)).setProgress(100);
        Bitmap saved = save(activity, 1);
        // no gap at the edge any more, but a round corner
        assertColorAt(Color.RED, saved, 0.01f, 0.25f);
        assertColorAt(Color.WHITE, saved, 0.01f, 0.01f);
    }

    /** Drags the seek bar's thumb from its start to fraction f of its width, as a finger would. */
    private static void slide(SeekBar bar, float f) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The drag starts at the left padding, where progress 0 sits, so the thumb really moves.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, f * bar.getWidth(), y, 0));
        // The progress comes from touch events rather than setProgress, so the seek bar reports
        // the change as made by the user.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, f * bar.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSinglePhotoIsFlippedBlurredAndCropped() throws Exception {
        CollageActivity activity = open(picked(Color.RED, Color.YELLOW));
        // Taps the only piece so that the flip applies to it.
        tap(activity, 0.5f, 0.5f);
        click(activity, R.id.tools_content_container, R.string.detail_flip_horizontal);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.SHAPE_COLOR_TYPE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.BACKGROUND_TYPE);
        slide(activity.findViewById(R.id.seek_bar_blur), 0.5f);
        activity.findViewById(R.id.btn_original).performClick(); // the mirrored photo, blurred, is the background again
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.SHAPE_COLOR_TYPE);
        // opened again, the panel shows the palette once
        assertEquals(ColorPalette.getColors().size(), ((RecyclerView) activity.findViewById(R.id.rv_colors)).getAdapter().getItemCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        tap(activity, 0.5f, 0.5f);
        // A second flip restores the photo's orientation, which is why red is on the left and
        // yellow on the right below.
        click(activity, R.id.tools_content_container, R.string.detail_flip_horizontal);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.BACKGROUND_TYPE);
        slide(activity.findViewById(R.id.seek_bar_blur), 0.2f);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Bitmap saved = save(activity, 1);
        // the photo mirrored twice over a blurred background
        assertColorAt(Color.RED, saved, 0.25f, 0.5f);
        assertColorAt(Color.YELLOW, saved, 0.75f, 0.5f);

        tap(activity, 0.5f, 0.5f);
        click(activity, R.id.tools_content_container, R.string.detail_crop);
        // Crop starts CropImageActivity for a result, and the data Uri it returns becomes the
        // piece's photo.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picked(Color.BLUE, Color.GREEN).uri));
        waitUntilShown(activity, Color.BLUE, 0.25f, 0.5f);
        // This is the test's second save, so it writes gallery image 2.
        saved = save(activity, 2);
        assertColorAt(Color.BLUE, saved, 0.25f, 0.5f);
        assertColorAt(Color.GREEN, saved, 0.75f, 0.5f);
    }

    @Test
    public void anEmptyListClosesWithTheErrorToast() {
        // Started without list_image, the screen finishes at once and shows the notify_error
        // toast.
        Activity activity = Robolectric.buildActivity(CollageActivity.class, new Intent(app, CollageActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.notify_error), ShadowToast.getTextOfLatestToast());
    }
}
