package com.solvenor.catcamera.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.ShareActivity;
import com.solvenor.catcamera.adapter.filters.FilterItem;
import com.solvenor.catcamera.adapter.sticker.models.StickerIcon;
import com.solvenor.catcamera.frame.models.Background;
import com.solvenor.catcamera.frame.models.Overlay;

import org.wysaid.nativePort.CGENativeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import download.DownloadListener;
import vn.dravatra.background.removebg.App;

/**
 * The editors' shared file work: downloadable content (fetched from the content server into the
 * app's files), saving a rendered view or a bitmap, temp files, and sharing.
 */
public class EditorUtils {
    /** The gallery folder of the app's saved images (Pictures/Background_Eraser). */
    private static final String SAVE_FOLDER = "Background_Eraser";
    private static final String TEMP_FOLDER = "editor_temp";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // region downloadable content

    /** A loadable address for a content path: as given when it has a scheme, else on the content server. */
    public static String getContentUrl(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return App.getContext().getString(R.string.content_server_url) + path;
    }

    public static String getStickerPath(Context context, StickerIcon icon) {
        return new File(context.getFilesDir(), icon.getFull()).getAbsolutePath();
    }

    public static String getOverlayPath(Context context, Overlay overlay) {
        return new File(context.getFilesDir(), overlay.getFull()).getAbsolutePath();
    }

    public static String getBackgroundPath(Context context, Background background) {
        return new File(context.getFilesDir(), background.getFull()).getAbsolutePath();
    }

    /** Lookup tables lie in the files dir itself: the renderer asks for them by name there. */
    private static File getFilterFile(Context context, FilterItem filter) {
        return new File(context.getFilesDir(), filter.getNameBitmap());
    }

    /** Hands the renderer (CGENativeLibrary) the downloaded lookup tables it asks for by name. */
    public static final CGENativeLibrary.LoadImageCallback FILTER_FILES = new CGENativeLibrary.LoadImageCallback() {
        @Override
        public Bitmap loadImage(String name, Object arg) {
            File file = new File(App.getContext().getFilesDir(), name);
            return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        }

        @Override
        public void loadImageOK(Bitmap bitmap, Object arg) {
            bitmap.recycle();
        }
    };

    public static boolean isStickerDownloaded(Context context, StickerIcon icon) {
        return new File(getStickerPath(context, icon)).exists();
    }

    public static boolean isOverlayDownloaded(Context context, Overlay overlay) {
        return new File(getOverlayPath(context, overlay)).exists();
    }

    public static boolean isBackgroundDownloaded(Context context, Background background) {
        return new File(getBackgroundPath(context, background)).exists();
    }

    public static boolean isFilterDownloaded(Context context, FilterItem filter) {
        return getFilterFile(context, filter).exists();
    }

    public static void downloadSticker(Context context, StickerIcon icon, DownloadListener listener) {
        download(icon.getFull(), new File(getStickerPath(context, icon)), listener);
    }

    public static void downloadOverlay(Context context, Overlay overlay, DownloadListener listener) {
        download(overlay.getFull(), new File(getOverlayPath(context, overlay)), listener);
    }

    public static void downloadBackground(Context context, Background background, DownloadListener listener) {
        download(background.getFull(), new File(getBackgroundPath(context, background)), listener);
    }

    public static void downloadFilter(Context context, FilterItem filter, DownloadListener listener) {
        download("filters/" + filter.getNameBitmap(), getFilterFile(context, filter), listener);
    }

    /**
     * Fetches the content path into target on a worker thread; the listener hears of it on the
     * main thread. A partial file never stays under the target's name.
     */
    private static void download(String path, File target, DownloadListener listener) {
        listener.onStart();
        String url = getContentUrl(path);
        new Thread(() -> {
            File part = new File(target.getPath() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    int length = connection.getContentLength();
                    target.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (length > 0) {
                                int progress = (int) (done * 100 / length);
                                MAIN.post(() -> listener.onProgress(progress));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                if (!part.renameTo(target)) {
                    throw new IOException("Can not write " + target);
                }
                MAIN.post(listener::onSuccess);
            } catch (IOException e) {
                part.delete();
                MAIN.post(() -> listener.onFailure(true, e.getMessage()));
            }
        }).start();
    }

    // endregion

    // region saving

    /** Renders the view as a JPEG into the gallery (Android 10 and later). */
    public static void saveToGallery(ContentResolver resolver, View view, int quality, SaveCallback callback) {
        Bitmap bitmap = renderView(view);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, newImageName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + SAVE_FOLDER);
        Uri uri = bitmap == null ? null : resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        boolean saved = false;
        if (uri != null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            if (!saved) {
                resolver.delete(uri, null, null);
            }
        }
        if (saved) {
            callback.onSaved(uri);
        } else {
            callback.onSaveFailed();
        }
    }

    /** A new file path in the gallery folder (before Android 10), or "" when it can not be made. */
    public static String createOutputPath() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVE_FOLDER);
        return folder.isDirectory() || folder.mkdirs() ? new File(folder, newImageName()).getAbsolutePath() : "";
    }

    /** Renders the view into the file at path and has the gallery scan it. */
    public static void saveToFile(View view, String path, int quality, SaveCallback callback) {
        Bitmap bitmap = renderView(view);
        if (bitmap != null && writeBitmap(bitmap, path, quality)) {
            MediaScannerConnection.scanFile(view.getContext(), new String[]{path}, null, null);
            callback.onSaved(Uri.fromFile(new File(path)));
        } else {
            callback.onSaveFailed();
        }
    }

    /** Writes the bitmap to path (PNG for a .png path, else JPEG) and hands on a shareable Uri. */
    public static void saveBitmap(Context context, Bitmap bitmap, String path, int quality, SaveCallback callback) {
        if (writeBitmap(bitmap, path, quality)) {
            callback.onSaved(getFileUri(context, new File(path)));
        } else {
            callback.onSaveFailed();
        }
    }

    /** A new PNG file among the editors' temp files. */
    public static File getTempFile(Context context) {
        File folder = new File(context.getCacheDir(), TEMP_FOLDER);
        folder.mkdirs();
        return new File(folder, "crop_" + System.currentTimeMillis() + ".png");
    }

    public static void deleteTempFiles(Context context) {
        File[] files = new File(context.getCacheDir(), TEMP_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static Bitmap renderView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean writeBitmap(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat format = path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap != null && bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String newImageName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * Saves the view to the gallery (as a file there before Android 10), tells where, and opens
     * the share screen with it.
     */
    public static void saveAndShare(Activity activity, View view) {
        SaveCallback callback = new SaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                Toast.makeText(activity, activity.getString(R.string.notify_complete) + UriPathUtils.getPath(activity, uri),
                        Toast.LENGTH_SHORT).show();
                activity.startActivity(new Intent(activity, ShareActivity.class).putExtra("image_path", uri.toString())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }

            @Override
            public void onSaveFailed() {
                Toast.makeText(activity, R.string.notify_error, Toast.LENGTH_SHORT).show();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToGallery(activity.getContentResolver(), view, 100, callback);
            return;
        }
        String path = createOutputPath();
        if (path.isEmpty()) {
            callback.onSaveFailed();
        } else {
            saveToFile(view, path, 100, callback);
        }
    }

    // endregion

    // region sharing

    /** A content Uri of the app's FileProvider, which other apps may be granted to read. */
    private static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Sends the image (a file path, or a file or content Uri) with ACTION_SEND: to the app of
     * packageName, or through the chooser when it is null. When that app is not installed,
     * onMissing runs instead.
     */
    public static void shareImage(Activity activity, String path, String packageName, ShareActivity.Callback onMissing) {
        Uri uri = Uri.parse(path);
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            uri = getFileUri(activity, new File(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName == null) {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.title_share_activity)));
        } else if (intent.setPackage(packageName).resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else if (onMissing != null) {
            onMissing.onDone();
        }
    }

    /** Leaving the editors for the main screen's eraser: their temp files go. */
    public static void prepareRemoveBackground(Context context) {
        deleteTempFiles(context);
    }

    // endregion
}
