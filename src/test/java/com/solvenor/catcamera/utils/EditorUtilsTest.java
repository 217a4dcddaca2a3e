/*
 * Tests the editor helpers for overlay downloads and for saving a view to a file, under
 * Robolectric. The download helper reports to a listener, and the test records start, success and
 * failure events and blocks until two arrive. Each download is therefore expected to give its
 * start and then exactly one outcome. The first overlay from the app's bundled JSON is downloaded
 * from a local content server, while a made-up overlay whose file the server lacks must fail and
 * must not count as downloaded.
 */
package com.solvenor.catcamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.solvenor.catcamera.frame.models.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import download.DownloadListener;

import host.Content;
import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Downloads the overlay and returns what the listener heard, once it ended. */
    private List<String> download(Overlay overlay) throws InterruptedException {
        // The wait below polls this list until two events are in: the start and one outcome.
        List<String> events = new ArrayList<>();
        EditorUtils.downloadOverlay(app, overlay, new DownloadListener() {
            public void onStart() { events.add("start"); }
            // Progress is ignored so the list holds only the start and the outcome.
            public void onProgress(int progress) { }
            public void onSuccess() { events.add("success"); }
            // A failure records its flag, so the test can check which value was reported.
            public void onFailure(boolean isFailed, String message) { events.add("failure " + isFailed); }
        });
        Wait.until(() -> events.size() == 2);
        return events;
    }

    @Test
    public void aDownloadLandsInTheFilesDirAndAMissingFileFails() throws Exception {
        // Serves the overlay files; the finally stops it so a failed assertion doesn't leave it
        // running.
        ContentServer server = Content.serve();
        try {
            // The first overlay in the bundled JSON, parsed with Gson into the model.
            Overlay overlay = new Gson().fromJson(AppDataStore.getOverlaysJson(), Overlay[].class)[0];
            // Not on disk before the download.
            assertFalse(EditorUtils.isOverlayDownloaded(app, overlay));
            assertEquals(List.of("start", "success"), download(overlay));
            assertTrue(EditorUtils.isOverlayDownloaded(app, overlay));
            // The path lies under the app's files directory, and decoding it shows a real image
            // was written.
            assertTrue(EditorUtils.getOverlayPath(app, overlay).startsWith(app.getFilesDir().getPath()));
            assertTrue(BitmapFactory.decodeFile(EditorUtils.getOverlayPath(app, overlay)).getWidth() > 0);

            // An overlay the server has no file for, built from JSON that sets only a name and a
            // path.
            Overlay missing = new Gson().fromJson("{\"name\":\"None\",\"full\":\"overlays/none.png\"}", Overlay.class);
            // Must fail with the flag true and leave nothing that counts as downloaded.
            assertEquals(List.of("start", "failure true"), download(missing));
            assertFalse(EditorUtils.isOverlayDownloaded(app, missing));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theFileSavePathWritesAnImage() throws Exception {
        // A 40 by 30 red view, laid out by hand since no window measures it.
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 40, 30);
        List<Uri> saved = new ArrayList<>();
        SaveCallback callback = new SaveCallback() {
            public void onSaved(Uri uri) { saved.add(uri); }
            public void onSaveFailed() { }
        };

        File file = new File(app.getCacheDir(), "out.jpg");
        // Quality 100; the file is read back straight away, so the save and the callback are
        // expected to finish before the call returns.
        EditorUtils.saveToFile(view, file.getPath(), 100, callback);
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, written.getWidth());
        // JPEG is lossy, so the centre pixel's red is checked against a threshold, not for
        // equality.
        assertTrue(Color.red(written.getPixel(20, 15)) > 250);
        // The callback gets one uri, the file uri of the written path.
        assertEquals(List.of(Uri.fromFile(file)), saved);
    }
}
