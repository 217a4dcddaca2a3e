package com.solvenor.photoediter.ui.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store for the tests: it indexes the pictures in the shared Pictures/<bucket>
 * folders, as a device does for files written there, oldest first by date.
 */
public class MediaStoreFake extends ContentProvider {
    private static final List<File> FILES = new ArrayList<>();

    static void install() {
        FILES.clear();
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
    }

    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Background_Eraser");
    }

    /** Saves a picture of one colour to the gallery folder, dated at the given time. */
    static File save(String name, int color, long modified) throws IOException {
        File file = new File(folder(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    private static File fileOf(Uri uri) {
        return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<File> files = new ArrayList<>();
        if (uri.getLastPathSegment().matches("\\d+")) {
            files.add(fileOf(uri));
        } else {
            File[] listed = new File(folder().getParentFile(), args[0]).listFiles();
            if (listed != null) {
                files.addAll(Arrays.asList(listed));
            }
            files.sort(Comparator.comparingLong(File::lastModified));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            if (!FILES.contains(file)) {
                FILES.add(file);
            }
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(column.equals(MediaStore.Images.Media._ID) ? FILES.indexOf(file) + 1
                        : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? file.getName()
                        : column.equals(MediaStore.Images.Media.SIZE) ? file.length() : file.getPath());
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return fileOf(uri).delete() ? 1 : 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
