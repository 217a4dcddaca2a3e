package com.solvenor.photoediter.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ImageShare {
    private ImageShare() {
    }

    /**
     * Sends the image with ACTION_SEND through a chooser; title and text may be null.
     */
    public static void shareImage(Context context, Uri uri, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
