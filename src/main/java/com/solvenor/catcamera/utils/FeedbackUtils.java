/*
 * Starts an email draft asking for feedback, with a subject built from the app's feedback label
 * and its name.
 */
package com.solvenor.catcamera.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvenor.catcamera.R;

public class FeedbackUtils {
    /** Opens a mail app with a feedback message about this app. */
    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a bare mailto: Uri is matched only by mail apps, and no recipient is
        // filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback) + ": " + context.getString(R.string.app_name));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
