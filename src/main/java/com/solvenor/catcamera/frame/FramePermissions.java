package com.solvenor.catcamera.frame;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.PermissionHelper;

/**
 * Storage permission requests and result dispatch for {@link FramesActivity}.
 */
final class FramePermissions {

    private FramePermissions() {
    }

    /**
     * Requests read and write storage permissions when not granted, else proceeds directly.
     */
    static void requestStoragePermission(@NonNull FramesActivity activity) {
        // When already granted, the callback runs synchronously inside this call.
        if (PermissionHelper.hasPermissions(activity,
                STORAGE_PERMISSIONS)) {
            activity.onStoragePermissionGranted();
        } else {
            // The answer arrives later through onPermissionResult with this request code.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS,
                    REQUEST_CODE_STORAGE);
        }
    }

    /**
     * Requests read storage permission when not granted, else proceeds directly.
     */
    static void requestReadPermission(@NonNull FramesActivity activity) {
        if (PermissionHelper.hasPermissions(activity,
                READ_PERMISSIONS)) {
            activity.onReadStoragePermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, READ_PERMISSIONS,
                    REQUEST_CODE_READ_STORAGE);
        }
    }

    /**
     * Proceeds with the requested action when all permissions of the request were granted.
     */
    static void onPermissionResult(@NonNull FramesActivity activity,
                                   int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                // A denial, or an empty result array from a cancelled request, triggers no
                // callback, as far as verifyGrantResults rejects them.
                if (PermissionHelper.verifyGrantResults(grantResults)) {
                    activity.onStoragePermissionGranted();
                }
                break;
            case REQUEST_CODE_READ_STORAGE:
                if (PermissionHelper.verifyGrantResults(grantResults)) {
                    activity.onReadStoragePermissionGranted();
                }
                break;
            // Unknown request codes are ignored, so the activity can forward every result here.
            default:
                break;
        }
    }

    /**
     * Request code for the read and write storage request.
     */
    private static final int REQUEST_CODE_STORAGE = 0;

    /**
     * Request code for the read storage request.
     */
    private static final int REQUEST_CODE_READ_STORAGE = 1;

    /**
     * Read and write storage permissions.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Read storage permission only.
     */
    private static final String[] READ_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
}
