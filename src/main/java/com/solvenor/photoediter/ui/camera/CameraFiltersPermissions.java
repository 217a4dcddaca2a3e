/*
 * Gates image-storage access for CameraFiltersActivity: requestReadStorage calls the activity's
 * onStoragePermissionGranted at once when read-external-storage is already held, and otherwise
 * asks the system under request code 0. The activity must pass its permission-result callback to
 * handlePermissionResult so that a grant for that code reaches the same method.
 */
package com.solvenor.photoediter.ui.camera;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CameraFiltersPermissions {
    private static final int REQUEST_READ_STORAGE = 0;

    private static final String[] READ_STORAGE_PERMISSIONS = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

    private CameraFiltersPermissions() {
    }

    static void handlePermissionResult(@NonNull CameraFiltersActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_READ_STORAGE:
                // A denied entry in the results leaves the activity uncalled; other request codes
                // are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                }
                break;
            default:
                break;
        }
    }

    static void requestReadStorage(@NonNull CameraFiltersActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, READ_STORAGE_PERMISSIONS)) {
            target.onStoragePermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, READ_STORAGE_PERMISSIONS, REQUEST_READ_STORAGE);
        }
    }
}
