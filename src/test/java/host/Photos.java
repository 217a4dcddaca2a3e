package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.darsh.multipleimageselect.models.Image;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.ShareActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The tests' photos: written for the screens to open, and caught as the gallery receives them. */
public final class Photos {

    /** Writes a photo, left half one colour and right half another, as JPEG for a .jpg name, else PNG. */
    public static Uri write(File file, int width, int height, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A file of that name in the app's cache. */
    public static File cached(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** A 200x200 photo, as the album picker hands it on. */
    public static Image picked(int left, int right) throws IOException {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        return new Image(0, file.getName(), write(file, 200, 200, left, right), false);
    }

    /** The gallery's n-th image (the content resolver numbers them 1, 2, ...). */
    public static Uri galleryImage(int n) {
        return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + n);
    }

    /** Saves through the menu and returns the image that landed in the gallery as its n-th image. */
    public static Bitmap save(Activity activity, int n) {
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(n - 1);
        shadowOf(activity.getContentResolver()).registerOutputStream(galleryImage(n), gallery);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
    }

    /** The share screen was started with the gallery's n-th image. */
    public static void assertSharesGalleryImage(int n) {
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(galleryImage(n).toString(), share.getStringExtra("image_path"));
    }

    /** The colour at (fx, fy), fractions of the image's size, is the expected one (within a JPEG's error). */
    public static void assertColorAt(int expected, Bitmap image, float fx, float fy) {
        int actual = image.getPixel((int) (fx * image.getWidth()), (int) (fy * image.getHeight()));
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%08X is not #%08X", actual, expected), distance < 60);
    }
}
