package com.solvenor.catcamera.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.ShareActivity;
import com.solvenor.catcamera.frame.ToolType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri galleryUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");

    /** A photo whose left half is one colour and right half another. */
    private Image photo(int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, 100, 200, paint);
        File file = File.createTempFile("photo", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Image(0, file.getName(), Uri.fromFile(file), false);
    }

    private CollageActivity open(Image... photos) {
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, new Intent(app, CollageActivity.class)
                .putParcelableArrayListExtra("list_image", new ArrayList<>(List.of(photos)))).setup().get();
        waitUntil(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return activity;
    }

    private CollageActivity openThree() throws Exception {
        return open(photo(Color.RED, Color.YELLOW), photo(Color.GREEN, Color.CYAN), photo(Color.BLUE, Color.MAGENTA));
    }

    /** Runs the main looper until done (the photos are decoded off it). */
    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int panel, Object tag) {
        activity.findViewById(panel).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the open tool panel. */
    private static View panel(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.tools_content_container)).getChildAt(0);
    }

    /** Taps the collage at (fx, fy), fractions of its size. */
    private static void tap(Activity activity, float fx, float fy) {
        View puzzle = activity.findViewById(R.id.puzzle);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fx * puzzle.getWidth(), fy * puzzle.getHeight(), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves through the menu and returns the image that landed in the gallery. */
    private Bitmap save(Activity activity) {
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(app.getContentResolver()).registerOutputStream(galleryUri, gallery);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
    }

    private static int at(Bitmap image, float fx, float fy) {
        return image.getPixel((int) (fx * image.getWidth()), (int) (fy * image.getHeight()));
    }

    private static void assertColor(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%08X is not #%08X", actual, expected), distance < 60);
    }

    @Test
    public void threePhotosFillAThreePieceLayoutThatIsSavedAndShared() throws Exception {
        CollageActivity activity = openThree();
        Bitmap saved = save(activity);
        // the first layout for three: one photo on top, two below
        assertColor(Color.RED, at(saved, 0.25f, 0.25f));
        assertColor(Color.YELLOW, at(saved, 0.75f, 0.25f));
        assertColor(Color.GREEN, at(saved, 0.15f, 0.75f));
        assertColor(Color.BLUE, at(saved, 0.65f, 0.75f));

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(galleryUri.toString(), share.getStringExtra("image_path"));
    }

    @Test
    public void anotherLayoutRelaysThePhotos() throws Exception {
        CollageActivity activity = openThree();
        click(activity, R.id.collage_tools, ToolType.LAYOUT_TYPE);
        RecyclerView layouts = (RecyclerView) panel(activity);
        layouts.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        Bitmap saved = save(activity);
        // two photos on top, one below
        assertColor(Color.RED, at(saved, 0.15f, 0.25f));
        assertColor(Color.GREEN, at(saved, 0.65f, 0.25f));
        assertColor(Color.BLUE, at(saved, 0.25f, 0.75f));
    }

    @Test
    public void replaceFlipAndRotateChangeTheTappedPieces() throws Exception {
        CollageActivity activity = openThree();
        tap(activity, 0.25f, 0.25f);
        click(activity, R.id.tools_content_container, R.string.detail_replace);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<Image> picked = new ArrayList<>(List.of(photo(Color.BLACK, Color.GRAY)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        View collage = activity.findViewById(R.id.puzzleContainer);
        Bitmap shown = Bitmap.createBitmap(collage.getWidth(), collage.getHeight(), Bitmap.Config.ARGB_8888);
        waitUntil(() -> {
            collage.draw(new Canvas(shown));
            return at(shown, 0.25f, 0.25f) == Color.BLACK;
        });

        click(activity, R.id.tools_content_container, R.string.detail_flip_horizontal);
        tap(activity, 0.25f, 0.75f);
        click(activity, R.id.tools_content_container, R.string.detail_rotate);
        Bitmap saved = save(activity);
        // the new photo, mirrored: grey left, black right
        assertColor(Color.GRAY, at(saved, 0.25f, 0.25f));
        assertColor(Color.BLACK, at(saved, 0.75f, 0.25f));
        // the second photo turned a quarter: green above, cyan below
        assertColor(Color.GREEN, at(saved, 0.4f, 0.6f));
        assertColor(Color.CYAN, at(saved, 0.1f, 0.9f));
        assertColor(Color.BLUE, at(saved, 0.65f, 0.75f));
    }

    @Test
    public void borderAndCornerChangeTheSavedImage() throws Exception {
        CollageActivity activity = openThree();
        click(activity, R.id.collage_tools, ToolType.BORDER_TYPE);
        ((SeekBar) panel(activity)).setProgress(0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.collage_tools, ToolType.CORNER_TYPE);
        ((SeekBar) panel(activity)).setProgress(100);
        Bitmap saved = save(activity);
        // no gap at the edge any more, but a round corner
        assertColor(Color.RED, at(saved, 0.01f, 0.25f));
        assertColor(Color.WHITE, at(saved, 0.01f, 0.01f));
    }

    @Test
    public void anEmptyListClosesWithTheErrorToast() {
        Activity activity = Robolectric.buildActivity(CollageActivity.class, new Intent(app, CollageActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.notify_error), ShadowToast.getTextOfLatestToast());
    }
}
