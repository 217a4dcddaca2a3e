/*
 * Drives the photo editor under Robolectric as a user would. The tests open a tool, press
 * img_right to apply or img_left to discard, then save through the menu and decode what was
 * written to the gallery. Every check reads pixels of that saved image. The photo has a green left
 * half and a blue right half, so flips, backgrounds, ratios, stickers, text, brush strokes,
 * filters and overlays all show up as colour changes at known points. After each step the helpers
 * run the main looper for a second, so posted and delayed work is done before the next step
 * starts.
 */
package com.solvenor.catcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.utils.ColorPalette;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import host.Photos;
import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main thread's steps, the delayed ones too (the save button is let go 500 ms after a save). */
    private static void settle() {
        // One second covers the 500 ms delay with room to spare, so a test can save several times
        // in a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the editor as the main screen does, on a 600x400 photo: green left half, blue right half. */
    private PhotoEditorActivity open() throws Exception {
        ArrayList<Image> images = new ArrayList<>();
        // A 600x400 photo has a 3:2 shape of its own, which the ratio test checks after choosing
        // "Free".
        images.add(new Image(1, "photo", Photos.write(Photos.cached("photo.png"), 600, 400, Color.GREEN, Color.BLUE), true));
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class,
                new Intent(app, PhotoEditorActivity.class).putParcelableArrayListExtra("list_image", images)).setup().get();
        ImageView preview = activity.findViewById(R.id.image_view_preview);
        ImageView photo = activity.findViewById(R.id.image_view_background);
        // The preview and the background photo both load off the main thread, so tests start only
        // once both have drawables.
        Wait.until(() -> preview.getDrawable() != null && photo.getDrawable() != null);
        return activity;
    }

    /** Saves through the menu and returns the image that landed in the gallery (which numbers its images 1, 2, ...). */
    private Bitmap save(PhotoEditorActivity activity) throws Exception {
        // One new buffer is registered for gallery images 1 to 4, so the save is caught whichever
        // of those numbers it writes to. Each call starts from an empty buffer, so it decodes only
        // that save's bytes.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        for (int n = 1; n < 5; n++) {
            shadowOf(app.getContentResolver()).registerOutputStream(Photos.galleryImage(n), gallery);
        }
        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle();
        // If no bytes arrived, decodeByteArray returns null and the caller's first getPixel fails.
        return BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
    }

    private static void click(PhotoEditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Taps the item at position of the list once the list has loaded it. */
    private static void clickItem(PhotoEditorActivity activity, int listId, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The holder is looked up again after the wait because the wait does not keep the holder
        // it found.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Whether the colour is within 60 of the expected one in each channel (the save is a JPEG). */
    private static boolean near(int color, int expected) {
        // A tolerance of 60 per channel absorbs JPEG error. For example, a saved pixel of (20,
        // 230, 15) still counts as Color.GREEN, which is (0, 255, 0).
        return Math.abs(Color.red(color) - Color.red(expected)) < 60 && Math.abs(Color.green(color) - Color.green(expected)) < 60
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 60;
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        // Only every second pixel in each direction is sampled, a quarter of the image, so
        // thresholds such as "> 20" count sampled pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                n += near(bitmap.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensThePhotoAndSavesItForTheShareScreen() throws Exception {
        PhotoEditorActivity activity = open();
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view_background)).getDrawable());

        Bitmap saved = save(activity);
        // A quarter and three quarters of the width, at mid height, fall inside the green and blue
        // halves.
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.GREEN));
        assertTrue(near(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2), Color.BLUE));
        // The first save in a fresh test writes gallery image 1, and the share screen is expected
        // to receive that image.
        Photos.assertSharesGalleryImage(1);
    }

    @Test
    public void withoutAPhotoTheEditorSaysSoAndCloses() {
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class).setup().get();
        // Started without the list_image extra, the editor finishes at once and shows the no-image
        // toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_no_image_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFlipMirrorsTheSavedPhotoAndADiscardedOneDoesNot() throws Exception {
        PhotoEditorActivity activity = open();
        click(activity, R.id.tool_transform);
        click(activity, R.id.btn_flip_horizontal);
        click(activity, R.id.img_left); // discard
        Bitmap saved = save(activity);
        // The flip was discarded, so the left side of the saved image is still green.
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.GREEN));

        click(activity, R.id.tool_transform);
        click(activity, R.id.btn_flip_horizontal);
        click(activity, R.id.img_right); // apply
        saved = save(activity);
        // The flip was applied, so the halves have swapped: blue on the left, green on the right.
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.BLUE));
        assertTrue(near(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2), Color.GREEN));

        // the GL surface is made anew, as after the screen was left: here by attaching its view again
        View gl = activity.findViewById(R.id.gl_view);
        ViewGroup parent = (ViewGroup) gl.getParent();
        int index = parent.indexOfChild(gl);
        ImageView preview = activity.findViewById(R.id.image_view_preview);
        // The current preview bitmap is kept so the test can tell when the rebuilt surface
        // replaces it.
        Bitmap before = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        parent.removeView(gl);
        parent.addView(gl, index);
        // The wait ends when the preview gets a new bitmap or after 3 s, whichever comes first, so
        // the test continues even if no new bitmap appears.
        long end = System.nanoTime() + 3_000_000_000L;
        Wait.until(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != before || System.nanoTime() > end);
        click(activity, R.id.tool_transform);
        click(activity, R.id.img_left); // shows the photo anew
        saved = save(activity);
        // After the surface is rebuilt, opening and discarding the transform tool must keep the
        // applied flip, so the left side stays blue.
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.BLUE));
    }

    @Test
    public void aTextStickerAndABrushStrokeAppearInTheSavedPhoto() throws Exception {
        PhotoEditorActivity activity = open();
        int pink = app.getColor(R.color.pink_400);
        // The untouched photo has no pink, so any pink counted later comes from the text or the
        // stroke added afterwards.
        assertEquals(0, count(save(activity), pink));

        click(activity, R.id.tool_text);
        ((TextView) activity.findViewById(R.id.edit_text)).setText("Hello");
        click(activity, R.id.img_right);
        click(activity, R.id.tool_brush);
        View canvas = activity.findViewById(R.id.container);
        long now = SystemClock.uptimeMillis();
        // The stroke runs across the container at 30% of its height, from x = 10 to 10 short of
        // the right edge.
        float y = canvas.getHeight() * 0.3f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, canvas.getWidth() - 10, y, 0));
        click(activity, R.id.img_right);

        Bitmap saved = save(activity);
        assertTrue(count(saved, pink) > 20);
        // The middle of the stroke, at 30% of the saved height, is expected to be near black.
        assertTrue(near(saved.getPixel(saved.getWidth() / 2, (int) (saved.getHeight() * 0.3f)), Color.BLACK));
    }

    @Test
    public void aStickerAFilterAndAnOverlayChangeTheSavedPhoto() throws Exception {
        PhotoEditorActivity activity = open();
        int purple = Color.parseColor("#9C27B0"); // the first sticker shipped in the assets
        click(activity, R.id.tool_sticker);
        // Picks the first sticker in the list; more than 20 sampled purple pixels show it reached
        // the saved image.
        clickItem(activity, R.id.rv_icons, 0);
        click(activity, R.id.img_right);
        assertTrue(count(save(activity), purple) > 20);

        click(activity, R.id.tool_filter);
        clickItem(activity, R.id.rv_filters, 1); // a filter that needs no download
        click(activity, R.id.img_right);
        Bitmap saved = save(activity);
        // If the left side is no longer near green, the filter changed the saved colours.
        assertFalse(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.GREEN));

        // the overlay was downloaded before: a see-through yellow sun over the green top left corner
        File overlay = new File(activity.getFilesDir(), "overlays/sun.png");
        overlay.getParentFile().mkdirs();
        // Copying the file into the app's files directory lets the overlay tool find it without a
        // download.
        Files.copy(new File("stubs/contentserver/content/overlays/sun.png").toPath(), overlay.toPath());
        click(activity, R.id.tool_overlay);
        clickItem(activity, R.id.rv_overlay, 0);
        ImageView shown = activity.findViewById(R.id.image_view_overlay);
        Wait.until(() -> shown.getDrawable() instanceof BitmapDrawable); // Glide loads it off the main thread
        click(activity, R.id.img_left); // discarded, then the tool is applied again with nothing picked
        click(activity, R.id.tool_overlay);
        click(activity, R.id.img_right);
        // Applying the tool with no overlay picked makes the overlay view INVISIBLE.
        assertEquals(View.INVISIBLE, shown.getVisibility());

        click(activity, R.id.tool_overlay);
        clickItem(activity, R.id.rv_overlay, 0);
        click(activity, R.id.img_right);
        saved = save(activity);
        // At a tenth of the width and height the photo is green, and green has a red channel of 0.
        // So red above 100 can only come from the overlay blended on top.
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 10, saved.getHeight() / 10)) > 100);
    }

    @Test
    public void theBackgroundColourAndTheRatioShapeTheSavedPhoto() throws Exception {
        PhotoEditorActivity activity = open();
        click(activity, R.id.background);
        ViewGroup colors = activity.findViewById(R.id.color_list);
        // The swatch is found by its index in ColorPalette, so this relies on color_list's
        // children following the palette's order.
        colors.getChildAt(ColorPalette.getColors().indexOf("#F44336")).performClick();
        click(activity, R.id.img_right);
        Bitmap saved = save(activity);
        assertEquals(saved.getWidth(), saved.getHeight()); // the editor starts at 1:1
        // A 3:2 photo fitted into a square fills two thirds of its height and leaves bands of one
        // sixth above and below. So a point 5% down from the top at mid width should show the
        // chosen background colour.
        assertTrue(near(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 20), Color.parseColor("#F44336")));

        click(activity, R.id.ratio);
        // The ratio list is the first child of fragment_container, and position 0 is "Free".
        RecyclerView ratios = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        ratios.findViewHolderForAdapterPosition(0).itemView.performClick(); // "Free": the photo's own 3:2
        click(activity, R.id.img_right);
        saved = save(activity);
        // 600 / 400 = 1.5, checked to within 0.05.
        assertEquals(1.5f, saved.getWidth() / (float) saved.getHeight(), 0.05f);
    }

    @Test
    public void backAsksToSaveAndAnOpenToolWithChangesAsksToApply() throws Exception {
        PhotoEditorActivity activity = open();
        click(activity, R.id.tool_transform);
        activity.getOnBackPressedDispatcher().onBackPressed(); // nothing changed: the tool closes
        // detail_layout being visible again shows that the tool closed without a dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_layout).getVisibility());

        click(activity, R.id.tool_transform);
        click(activity, R.id.btn_rotate);
        // Rotating counts as a change, so back now asks whether to apply it instead of closing the
        // tool.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.message_apply_changes),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button applies the rotation; back from the main screen then asks whether to
        // save before leaving.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.message_save_before_exit),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves without saving, and the activity finishes.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }
}
