/*
 * Tests the list of saved pictures and its swipe preview against MediaStoreFake, which is
 * installed before each test. Two pictures are saved with different time values so order can be
 * checked. The list must show the newer first, and a tapped item opens the preview at its
 * position. Preview tests open at position 1, the older picture, and check that delete,
 * set-as-wallpaper and info act on that one. The activities' image lists are read by reflection
 * from a field named images, and waits poll until views turn visible.
 */
package com.solvenor.photoediter.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.darsh.multipleimageselect.models.Image;
import base.photo.app.R;

import java.io.File;
import java.util.List;

import host.MediaStoreFake;
import host.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Creations: the list of saved pictures and its preview. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Files of the two saved pictures, set by saveTwo so a test can check which one a delete
     * removed.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // Installed before any activity in the test queries the media store.
        MediaStoreFake.install();
    }

    /**
     * A red older picture and a blue newer one; the third argument is larger for the newer, and
     * the list test expects newer.png first.
     */
    private void saveTwo() throws Exception {
        older = MediaStoreFake.save("older.png", Color.RED, 1_000_000L);
        newer = MediaStoreFake.save("newer.png", Color.BLUE, 2_000_000L);
    }

    /**
     * Opens the preview as the list would, with a from_list origin and the position to show, then
     * waits for the pager to turn visible.
     */
    private PreviewImageActivity preview(int position) throws Exception {
        PreviewImageActivity activity = Robolectric.buildActivity(PreviewImageActivity.class, new Intent()
                .putExtra("from_key", "from_list").putExtra("position_key", position)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Wait.until(() -> pager.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void listShowsSavedImagesNewestFirstAndOpensOne() throws Exception {
        // With nothing saved, the list shows its empty-text view.
        ListImageActivity empty = Robolectric.buildActivity(ListImageActivity.class).setup().get();
        TextView emptyView = empty.findViewById(R.id.tv_empty_list);
        Wait.until(() -> emptyView.getVisibility() == View.VISIBLE);

        saveTwo();
        // A fresh activity after saving, since the first one loaded an empty store.
        ListImageActivity activity = Robolectric.buildActivity(ListImageActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        Wait.until(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        // Reads the activity's private images field to check the order directly.
        List<Image> images = ReflectionHelpers.getField(activity, "images");
        assertEquals("newer.png", images.get(0).name);
        assertEquals("older.png", images.get(1).name);

        // Tapping grid child 1 must start the preview at position 1.
        grid.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("position_key", -1));
    }

    @Test
    public void deleteRemovesTheShownImage() throws Exception {
        saveTwo();
        // Position 1 is older.png, given newest-first order.
        PreviewImageActivity activity = preview(1);
        activity.findViewById(R.id.img_delete).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirms the delete dialog.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager reappears with one page left once the delete has gone through.
        Wait.until(() -> pager.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() == 1);
        // The older file is gone from disk, and the newer one stays.
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void wallpaperAndInfoActOnTheShownImage() throws Exception {
        saveTwo();
        // Granted before the preview opens so setting the wallpaper isn't refused.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER");
        PreviewImageActivity activity = preview(1);

        activity.findViewById(R.id.img_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_set_wallpaper));
        // The device's MediaStore.Images.Media.getBitmap is Robolectric's: it names the uri it read.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        List<Image> images = ReflectionHelpers.getField(activity, "images");
        assertEquals("older.png", images.get(1).name);
        // Its description must name the uri of image 1, which the line above shows is older.png.
        assertEquals("Bitmap for " + images.get(1).uri, shadowOf(wallpaper).getDescription());

        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_info));
        // The info dialog appears through the looper, so the looper is drained before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message doubles as the failure text, so a mismatch shows what the dialog said.
        assertTrue(message.getText().toString(), message.getText().toString().contains("older.png"));
    }
}
