/*
 * Gates the set-wallpaper permission for PreviewImageActivity: requestSetWallpaper calls
 * setAsWallpaper at once when the permission is already held, and otherwise asks the system under
 * request code 1. The activity forwards its permission-result callback to handlePermissionResult,
 * which runs setAsWallpaper only for that code and only when every requested permission was
 * granted.
 */
package com.solvenor.photoediter.ui.camera;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WallpaperPermissions {
    private static final int REQUEST_SET_WALLPAPER = 1;

    private static final String[] SET_WALLPAPER_PERMISSIONS = new String[] {"android.permission.SET_WALLPAPER"};

    private WallpaperPermissions() {
    }

    static void handlePermissionResult(@NonNull PreviewImageActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_WALLPAPER:
                // A denied result leaves the wallpaper unchanged and shows no message.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.setAsWallpaper();
                }
                break;
            default:
                break;
        }
    }

    static void requestSetWallpaper(@NonNull PreviewImageActivity target) {
        // Checking first avoids a system prompt when the permission is already held.
        if (PermissionUtils.hasSelfPermissions(target, SET_WALLPAPER_PERMISSIONS)) {
            target.setAsWallpaper();
        } else {
            ActivityCompat.requestPermissions(target, SET_WALLPAPER_PERMISSIONS, REQUEST_SET_WALLPAPER);
        }
    }
}
