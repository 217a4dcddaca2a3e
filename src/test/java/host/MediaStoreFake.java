/*
 * Fakes the media store for Robolectric. install() registers the provider under the media
 * authority and clears the static id table. save() writes one-colour pictures into
 * Pictures/Background_Eraser, and query, openFile and delete resolve id URIs through that table.
 * Ids are handed out by query when it first meets each file, so a test queries before it opens or
 * deletes by id.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the device's media store: it indexes the pictures in the shared
 * Pictures/<bucket> folders, as a device does for files written there, oldest first by date; a
 * query that names a bucket gets that bucket's pictures, any other query all of them.
 */
public class MediaStoreFake extends ContentProvider {
    /**
     * Id table shared across instances: a file's id is its index plus one. Entries are never
     * removed, so ids stay stable after a delete within one test.
     */
    private static final List<File> FILES = new ArrayList<>();

    public static void install() {
        // Cleared so that ids start again at 1 in each test that installs the fake.
        FILES.clear();
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
    }

    /** The app's gallery folder (the bucket Background_Eraser). */
    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Background_Eraser");
    }

    /** Saves a picture of one colour to the gallery folder, dated at the given time. */
    public static File save(String name, int color, long modified) throws IOException {
        File file = new File(folder(), name);
        // 40x30 pixels with both halves the same colour, written as PNG unless the name ends in
        // .jpg.
        Photos.write(file, 40, 30, color, color);
        // query sorts on this date, so tests control the order: a file dated 1000 lists before one
        // dated 2000.
        file.setLastModified(modified);
        return file;
    }

    private static File fileOf(Uri uri) {
        // An id URI such as .../media/3 maps to the third file in the table; an id that query
        // never handed out throws IndexOutOfBoundsException.
        return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<File> files = new ArrayList<>();
        // A last segment made only of digits is an id URI, which yields that one file.
        if (uri.getLastPathSegment().matches("\\d+")) {
            files.add(fileOf(uri));
        } else {
            File pictures = folder().getParentFile();
            // A selection starting with the bucket-name column is taken to name one bucket, read
            // from args[0]. Any other selection, or none, lists every folder under Pictures.
            boolean named = selection != null && selection.startsWith(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            File[] buckets = named ? new File[]{new File(pictures, args[0])} : pictures.listFiles();
            // listFiles() gives null for a missing Pictures folder or for a bucket that is missing
            // or a plain file. Those are skipped, which can leave an empty cursor.
            for (File bucket : buckets == null ? new File[0] : buckets) {
                File[] listed = bucket.listFiles();
                if (listed != null) {
                    files.addAll(Arrays.asList(listed));
                }
            }
            files.sort(Comparator.comparingLong(File::lastModified));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            // The first sight of a file gives it the next id; a file seen before keeps its id.
            if (!FILES.contains(file)) {
                FILES.add(file);
            }
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                // _ID is the index plus one, and the name, bucket and size columns come from the
                // file. Any other requested column gets the file's path.
                row.add(column.equals(MediaStore.Images.Media._ID) ? FILES.indexOf(file) + 1
                        : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? file.getName()
                        : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? file.getParentFile().getName()
                        : column.equals(MediaStore.Images.Media.SIZE) ? file.length() : file.getPath());
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Opens the file read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes the file on disk and returns 1 if it was removed, else 0.
        return fileOf(uri).delete() ? 1 : 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same type for every URI.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only reads and deletes are supported; inserting or updating throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
