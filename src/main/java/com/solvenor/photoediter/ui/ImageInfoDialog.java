/*
 * Gathers an image's display name and byte size from its content provider, and its pixel size by
 * decoding only the bounds, then shows all of them in an alert. setImageUri must be called before
 * show().
 */
package com.solvenor.photoediter.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;

import base.photo.app.R;

/**
 * A dialog with an image's name, resolution and file size.
 */
public class ImageInfoDialog {
    private final Context context;
    private Uri imageUri;

    public ImageInfoDialog(Context context) {
        this.context = context;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void show() {
        String name = "";
        long size = 0;
        try (Cursor cursor = context.getContentResolver().query(imageUri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            // With no row, the name stays empty and the size stays zero.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                size = cursor.getLong(1);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are read, so no pixel memory is allocated. A failed decode
        // leaves both at -1, while an exception sets them to 0.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            options.outWidth = options.outHeight = 0;
        }
        // The size is shown in KiB, so 204800 bytes gives 200.0.
        new AlertDialog.Builder(context)
                .setTitle(R.string.image_info)
                .setMessage(context.getString(R.string.image_info_text, name,
                        options.outWidth, options.outHeight, size / 1024f))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
