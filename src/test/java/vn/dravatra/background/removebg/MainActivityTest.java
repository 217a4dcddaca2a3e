/*
 * Robolectric tests of MainActivity's home screen: home buttons and photo picks start the expected
 * screens with the expected data, and the drawer opens, closes and reaches its screens. They also
 * check that back asks to exit, camera and storage permission results reach their actions, and the
 * gift box discount hides the premium views only once purchases answer paid. The helpers move the
 * main looper on by whole seconds so that delayed work and the screen's tap throttle come due.
 * Started intents are peeked, then popped one by one, so each assertion reads the intent its own
 * step caused.
 */
package vn.dravatra.background.removebg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.darsh.multipleimageselect.models.Image;
import com.darsh.multipleimageselect.widgets.ConfirmDialog;
import com.example.samplestickerapp.stickermaker.erase.erase.albums.ListCutOutActivity;
import com.google.android.material.navigation.NavigationView;
import com.lanbenix.billing.dialog.DiscountDialog;
import com.lanbenix.billing.view.GiftBoxFloatingView;
import com.lanbenix.languagepicker.dialog.LanguagePickerDialog;
import com.solvenor.catcamera.PhotoEditorActivity;
import com.solvenor.catcamera.collage.CollageActivity;
import com.solvenor.catcamera.frame.FramesActivity;
import com.solvenor.catcamera.freestyle.FreeStyleActivity;
import com.solvenor.photoediter.ui.camera.CameraFiltersActivity;
import com.solvenor.photoediter.ui.camera.ListImageActivity;
import com.solvenor.photoediter.ui.crop.CropActivity;
import com.solvenor.photoediter.utils.ArtMode;

import java.time.Duration;
import java.util.ArrayList;

import host.PlayStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cutewallpapersstudio.auto.background.eraser.R;
import vn.dravatra.background.removebg.propurchase.ProPurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The single picked photo; a second URI joins it when several are picked. The tests only check
     * that it is passed on.
     */
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");

    /**
     * Moves the main looper's clock forward, running every task that comes due in that span,
     * delayed ones included.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MainActivity open() {
        // setup() takes the activity through create, start and resume; the extra second lets the
        // work it posted run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        return main;
    }

    /** Taps a button (the screen ignores taps closer than 800 ms) and returns what it started. */
    private static Intent tap(MainActivity main, int id) {
        // The second before the click puts more than 800 ms between this tap and any previous one,
        // so the screen does not drop it.
        idle(1);
        main.findViewById(id).performClick();
        idle(1);
        // Peeks without removing, so callers that only assert pop the intent themselves before the
        // next tap.
        return shadowOf(main).peekNextStartedActivity();
    }

    /** Answers the system photo picker the tap opened with the given photos. */
    private static Intent pick(MainActivity main, int id, boolean several) {
        ShadowActivity shadow = shadowOf(main);
        Intent picker = tap(main, id);
        // Takes the picker's request off the queue, so the final read returns the screen that the
        // result started rather than the picker.
        shadow.getNextStartedActivityForResult();
        Intent result = new Intent();
        // Several photos come back as ClipData holding media/7 and media/8; one photo comes back
        // as the result's data URI.
        if (several) {
            ClipData clip = ClipData.newRawUri(null, PHOTO);
            clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/8")));
            result.setClipData(clip);
        } else {
            result.setData(PHOTO);
        }
        // Delivers RESULT_OK to the activity as the answer to the picker's request.
        shadow.receiveResult(picker, Activity.RESULT_OK, result);
        idle(1);
        return shadow.getNextStartedActivity();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // A tap that started nothing fails here instead of with a null dereference.
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static ArrayList<Image> images(Intent intent) {
        // The Image parcelables come from the picker library, so the extras need its class loader
        // to be read back.
        intent.setExtrasClassLoader(Image.class.getClassLoader());
        return intent.getParcelableArrayListExtra("list_image");
    }

    @Test
    public void everyButtonStartsItsScreenWithWhatItNeeds() {
        MainActivity main = open();
        // Granted up front, so the camera-filters tap below is expected to start its screen
        // directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity shadow = shadowOf(main);

        // The eraser intent is kept because its result is fed back at the end of the test.
        Intent eraser = pick(main, R.id.imgEraser, false);
        // The eraser opens the crop screen in this app's own crop package, not the imported
        // CropActivity that cartoon and deep art use.
        assertStarts(vn.dravatra.background.removebg.crop.CropActivity.class, eraser);
        assertEquals(PHOTO, eraser.getData());

        Intent editor = pick(main, R.id.imgEditor, false);
        assertStarts(PhotoEditorActivity.class, editor);
        // The editor gets the photo wrapped in an Image inside list_image.
        assertEquals(PHOTO, images(editor).get(0).uri);

        Intent collage = pick(main, R.id.imgCollage, true);
        assertStarts(CollageActivity.class, collage);
        // Collage and free style both receive both clip items.
        assertEquals(2, images(collage).size());

        Intent free = pick(main, R.id.imgFree, true);
        assertStarts(FreeStyleActivity.class, free);
        assertEquals(2, images(free).size());

        Intent cartoon = pick(main, R.id.imgCartoon, false);
        assertStarts(CropActivity.class, cartoon);
        // Cartoon and deep art start the same crop screen and differ only in the ArtMode value
        // left set: 0 after the cartoon pick, 1 after the deep-art pick.
        assertEquals(0, ArtMode.getMode());
        assertStarts(CropActivity.class, pick(main, R.id.imgDeepArt, false));
        assertEquals(1, ArtMode.getMode());

        assertStarts(PasteActivity.class, tap(main, R.id.imgPastePhoto));
        // Pops the peeked intent so that the next tap's peek sees its own.
        shadow.getNextStartedActivity();
        assertStarts(FramesActivity.class, tap(main, R.id.imgFrame));
        shadow.getNextStartedActivity();
        assertStarts(CameraFiltersActivity.class, tap(main, R.id.imgCartoonCamera));
        shadow.getNextStartedActivity();
        assertStarts(ListCutOutActivity.class, tap(main, R.id.imgCutout));
        shadow.getNextStartedActivity();
        assertStarts(ListImageActivity.class, tap(main, R.id.imgCreation));
        shadow.getNextStartedActivity();
        assertStarts(ProPurchaseActivity.class, tap(main, R.id.iv_Premium));
        shadow.getNextStartedActivity();

        // A finished erase opens the cut-out list.
        shadow.receiveResult(eraser, Activity.RESULT_OK, new Intent());
        idle(1);
        assertStarts(ListCutOutActivity.class, shadow.getNextStartedActivity());
    }

    /** Runs the drawer's slide to its end, as the frames a device draws would (the host draws none). */
    private static void settle(DrawerLayout drawer) {
        // Each round lets one second pass, then computeScroll moves the drawer on. Three rounds
        // bring the slide to rest before the asserts that follow.
        for (int frame = 0; frame < 3; frame++) {
            idle(1);
            drawer.computeScroll();
        }
    }

    private static void choose(MainActivity main, int itemId) {
        // Calls the activity's listener with the real menu item instead of tapping the drawer row,
        // so the drawer need not be open.
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        idle(1);
    }

    @Test
    public void theDrawerReachesItsScreensAndBackClosesItOrAsksToExit() {
        MainActivity main = open();
        ShadowActivity shadow = shadowOf(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        tap(main, R.id.imgMenu);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back while the drawer is open is expected to close it, not to ask to exit.
        main.getOnBackPressedDispatcher().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        choose(main, R.id.nav_slideshow);
        assertStarts(ListImageActivity.class, shadow.getNextStartedActivity());
        choose(main, R.id.nav_manage);
        assertStarts(ListCutOutActivity.class, shadow.getNextStartedActivity());
        choose(main, R.id.nav_share_app);
        // Sharing the app goes through the system chooser rather than a named screen, so only the
        // action is checked.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
        choose(main, R.id.nav_premium);
        assertStarts(ProPurchaseActivity.class, shadow.getNextStartedActivity());
        choose(main, R.id.nav_language);
        // The language item adds a dialog fragment instead of starting a screen; it is expected to
        // be the first fragment the manager holds.
        Fragment picker = main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(picker instanceof LanguagePickerDialog);

        // With the drawer closed, back is expected to show the exit dialog, whose negative button
        // finishes the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle(1);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeniedCameraShowsTheToastAndANeverAskAgainOpensTheSettingsDialog() {
        MainActivity main = open();
        // Starts the camera permission request. Its results are then delivered by hand with
        // request code 10, the code the test expects this request to use.
        PermissionRequester.openCameraFiltersWithPermissionCheck(main);
        main.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(1);
        // No rationale to show: the user chose not to be asked again.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));

        // With the rationale flag on, the same denial is expected to show a toast. The settings
        // dialog from the first denial stays in the fragment manager and is used next.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());

        // The settings dialog's OK opens the app's page in the system settings.
        ((ConfirmDialog) main.getSupportFragmentManager().findFragmentByTag("ConfirmDialog")).getDialog()
                .findViewById(android.R.id.button1).performClick();
        idle(1);
        // Only the action is checked, not which app's page it names.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A grant delivered for the same request code starts the camera-filters screen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarts(CameraFiltersActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void storeBackToUnpaid() throws Exception {
        // Runs after each test, pass or fail, so the paid switch set in the gift box test cannot
        // carry into later tests.
        PlayStore.reset();
    }

    private static void assertPremiumViews(MainActivity main, int visibility) {
        // The premium icon, the native ad view and the drawer's premium item change together. The
        // item is visible exactly when visibility is VISIBLE, so passing GONE also requires it to
        // be hidden.
        assertEquals(visibility, main.findViewById(R.id.iv_Premium).getVisibility());
        assertEquals(visibility, main.findViewById(R.id.native_view_ads_1).getVisibility());
        assertEquals(visibility == View.VISIBLE, ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_premium).isVisible());
    }

    @Test
    public void theGiftBoxOffersTheDiscountAndOnlyAPaidPurchaseHidesThePremiumViews() throws Exception {
        MainActivity main = open();
        assertPremiumViews(main, View.VISIBLE);
        ViewGroup gift = main.findViewById(R.id.clGift);
        // The gift box is expected as the first child of clGift, added while the screen opens.
        assertTrue(gift.getChildAt(0) instanceof GiftBoxFloatingView);

        gift.getChildAt(0).performClick();
        idle(1);
        DiscountDialog offer = (DiscountDialog) ShadowDialog.getLatestDialog();
        // While the store answers unpaid, buying leaves both the premium views and the offer in
        // place.
        offer.findViewById(R.id.bl_discount_buy).performClick();
        idle(1);
        assertPremiumViews(main, View.VISIBLE);
        assertTrue(offer.isShowing());

        // From here on, purchases answer paid until storeBackToUnpaid resets the switch.
        PlayStore.set("paid", true);
        offer.findViewById(R.id.bl_discount_buy).performClick();
        idle(1);
        // A paid purchase hides the premium views, dismisses the offer and removes the gift box
        // from clGift.
        assertPremiumViews(main, View.GONE);
        assertFalse(offer.isShowing());
        assertEquals(0, gift.getChildCount());
    }

    @Test
    public void storageRequestsReachTheirActionsOnceGranted() {
        MainActivity main = open();
        ArrayList<Image> photos = new ArrayList<>();
        // One photo with a zero id and an empty name; only its URI matters to the collage start.
        photos.add(new Image(0L, "", PHOTO, false));
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The test expects request code 0 for opening the collage with given photos; a grant for
        // that code starts CollageActivity.
        PermissionRequester.openCollageWithPermissionCheck(main, photos);
        main.onRequestPermissionsResult(0, write, granted);
        assertStarts(CollageActivity.class, shadowOf(main).getNextStartedActivity());

        // Picking collage photos uses request code 5. Its grant starts the album picker for a
        // result, with the limit extra set to 9.
        PermissionRequester.pickCollageImagesWithPermissionCheck(main);
        main.onRequestPermissionsResult(5, write, granted);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9, album.intent.getIntExtra("limit", 0));
        // The picker's answer carries the photos under images, and the screen passes them on to
        // CollageActivity.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("images", photos));
        idle(1);
        assertStarts(CollageActivity.class, shadowOf(main).getNextStartedActivity());
    }
}
