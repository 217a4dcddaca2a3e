/*
 * Turns a Uri into a path string. File Uris give their own path, and content Uris ask their
 * provider for the MediaStore DATA column. Any other scheme, or a lookup that finds nothing, falls
 * back to the Uri's string form.
 */
package com.solvenor.catcamera.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file path behind a Uri, where the system tells it; the Uri itself otherwise. */
public class UriPathUtils {

    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                // A missing row or a null DATA value falls through to the Uri string below.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return uri.toString();
    }
}
