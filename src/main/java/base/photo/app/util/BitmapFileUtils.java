package base.photo.app.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.solvenor.photoediter.utils.ImageShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapFileUtils {
    private BitmapFileUtils() {
    }

    /**
     * Writes the bitmap as a JPEG to path, making its folder first.
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * Shares a file of the cache or the app's folders through the app's FileProvider.
     */
    public static void shareImage(File file, Context context) {
        ImageShare.shareImage(context,
                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), null, null);
    }
}
