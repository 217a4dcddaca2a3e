package com.solvenor.catcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solvenor.catcamera.utils.AppDataStore;

import java.io.File;

import host.FileProviderRoots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    private static ShareActivity open() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg");
        // The file only has to exist, because the checks look at its path and the Uri scheme,
        // never its content.
        image.createNewFile();
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("image_path", image.getPath())).setup().get();
    }

    @Test
    public void sharesToTheNamedAppOrSaysItIsMissing() throws Exception {
        ShareActivity activity = open();
        // The path text should show the file that was passed in, checked by how it ends.
        assertTrue(((TextView) activity.findViewById(R.id.path_text)).getText().toString().endsWith("saved.jpg"));

        activity.findViewById(R.id.whatsapp_button).performClick();
        assertEquals("Can not use WhatsApp: the app is not installed", ShadowToast.getTextOfLatestToast());
        // No activity was started, because no installed package can take the send.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(whatsapp, filter);
        activity.findViewById(R.id.whatsapp_button).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The image must go out as a content Uri, because other apps cannot be handed file Uris on
        // recent Android versions.
        assertEquals("content", sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        activity.findViewById(R.id.other_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRateCardShowsUntilTheAppIsRated() throws Exception {
        ShareActivity activity = open();
        activity.findViewById(R.id.rate_now_button).performClick();
        // The rated flag is read back from AppDataStore, not from the view.
        assertTrue(AppDataStore.isRated());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());

        activity = open();
        // The screen is opened again after rating. Its rate button is absent from the layout
        // altogether: findViewById returns null rather than a hidden view.
        assertNull(activity.findViewById(R.id.rate_now_button));
    }
}
