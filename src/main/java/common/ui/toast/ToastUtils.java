/*
 * Builds Android toasts without showing them, so the caller must call show(). errorToast takes any
 * duration, and messageToast always uses LENGTH_SHORT.
 */
package common.ui.toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static Toast errorToast(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast messageToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
