package vn.dravatra.background.removebg;

import android.Manifest;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.darsh.multipleimageselect.models.Image;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import o6.g_2;

/**
 * Static helper that pairs each permission set with a request code and a MainActivity action. Each
 * action runs at once when g_2.b accepts the set; otherwise it runs from onPermissionResult once
 * g_2.f accepts the grant results.
 */
final class PermissionRequester {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private PermissionRequester() {
        // Prevent instantiation
    }

    // Permission request codes
    private static final int REQUEST_GALLERY_IMAGES = 0;
    /**
     * Codes 0 to 19, across this block and the later one, must stay distinct, and each needs a
     * matching case in onPermissionResult. A shared value would send one request's result to
     * another action.
     */
    private static final int REQUEST_URI = 1;
    private static final int REQUEST_IMAGE_LIST_C = 2;
    private static final int REQUEST_IMAGE_LIST_D = 3;
    private static final int REQUEST_STORAGE = 4;
    private static final int REQUEST_STORAGE_CAMERA = 5;
    private static final int REQUEST_STORAGE_READ = 6;
    private static final int REQUEST_STORAGE_WRITE = 7;
    private static final int REQUEST_STORAGE_READ_CAMERA = 8;
    private static final int REQUEST_CAMERA_OPEN = 9;
    private static final int REQUEST_CAMERA_PHOTO = 10;

    /**
     * These getters hand out the shared static array itself, not a copy. Changing an element
     * changes what every later request asks for.
     */
    static String[] getGalleryPermissions() {
        return galleryStoragePermissions;
    }

    static String[] getUriPermissions() {
        return uriStoragePermissions;
    }

    static String[] getListPermissions() {
        return listStoragePermissions;
    }

    static String[] getImageListPermissions() {
        return imageListPermissions;
    }

    /**
     * The images list is held only by the pending callback until the result arrives. It is not
     * passed through the permission request.
     */
    static void requestGalleryImages(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (g_2.b(activity, galleryStoragePermissions)) {
            activity.openCollage(images);
        } else {
            // Only one slot exists per kind. A second call before the result replaces the first
            // callback, so only the latest images are opened.
            pendingGalleryCallback = new GalleryImagesCallback(activity, images);
            ActivityCompat.requestPermissions(activity, galleryStoragePermissions, REQUEST_GALLERY_IMAGES);
        }
    }

    static void requestUriAccess(@NonNull MainActivity activity, Uri uri) {
        if (g_2.b(activity, uriStoragePermissions)) {
            activity.openCropEraser(uri);
        } else {
            pendingUriCallback = new UriPermissionCallback(activity, uri);
            ActivityCompat.requestPermissions(activity, uriStoragePermissions, REQUEST_URI);
        }
    }

    static void requestImageListC(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (g_2.b(activity, listStoragePermissions)) {
            activity.openPhotoEditor(images);
        } else {
            pendingImageListCallbackC = new ImageListCallbackC(activity, images);
            ActivityCompat.requestPermissions(activity, listStoragePermissions, REQUEST_IMAGE_LIST_C);
        }
    }

    static void requestImageListD(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (g_2.b(activity, imageListPermissions)) {
            activity.openFreeStyle(images);
        } else {
            pendingImageListCallbackD = new ImageListCallbackD(activity, images);
            ActivityCompat.requestPermissions(activity, imageListPermissions, REQUEST_IMAGE_LIST_D);
        }
    }

    /**
     * No callback is stored here. The result case calls a fixed activity method on whatever
     * activity onPermissionResult receives.
     */
    static void requestStorageForNotes(@NonNull MainActivity activity) {
        if (g_2.b(activity, storageWritePermissionsN)) {
            activity.pickImagesForEraser();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsN, REQUEST_STORAGE);
        }
    }

    static void requestStorageForExport(@NonNull MainActivity activity) {
        if (g_2.b(activity, storageWritePermissionsP)) {
            activity.pickImagesForCollage();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsP, REQUEST_STORAGE_CAMERA);
        }
    }

    static void requestStorageForSave(@NonNull MainActivity activity) {
        if (g_2.b(activity, storageWritePermissionsR)) {
            activity.pickImagesForFreeStyle();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsR, REQUEST_STORAGE_READ);
        }
    }

    static void requestCameraStorage(@NonNull MainActivity activity) {
        if (g_2.b(activity, cameraWritePermissionsT)) {
            activity.openFramesWithCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWritePermissionsT, REQUEST_STORAGE_WRITE);
        }
    }

    static void requestCameraReadStorage(@NonNull MainActivity activity) {
        if (g_2.b(activity, cameraReadPermissionsV)) {
            activity.openFramesWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, cameraReadPermissionsV, REQUEST_STORAGE_READ_CAMERA);
        }
    }

    // Store callbacks for pending permission requests
    private static o6.a_2 pendingGalleryCallback;
    /**
     * Each slot holds at most one pending callback per request code. It is set only when
     * permission is missing and cleared once that code's result is handled.
     */
    private static o6.a_2 pendingUriCallback;
    private static o6.a_2 pendingImageListCallbackC;
    private static o6.a_2 pendingImageListCallbackD;

    /**
     * Holds the activity weakly, so a pending permission request does not keep a finished activity
     * in memory.
     */
    private static final class GalleryImagesCallback implements o6.a_2 {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private GalleryImagesCallback(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        /**
         * Re-issues the same request with the same code, so its result lands in the same
         * onPermissionResult case.
         */
        @Override
        public void a() {
            MainActivity activity = activityRef.get();
            // The activity may have been collected while the permission dialog was open. In that
            // case nothing runs.
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getGalleryPermissions(), REQUEST_GALLERY_IMAGES);
        }

        @Override
        public void b() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.openCollage(images);
        }

        @Override
        public void cancel() {
            // Nothing to cancel
        }
    }

    /**
     * Same pattern as GalleryImagesCallback, but keyed by a single Uri for the crop eraser.
     */
    private static final class UriPermissionCallback implements o6.a_2 {
        private final WeakReference<MainActivity> activityRef;
        private final Uri uri;

        private UriPermissionCallback(@NonNull MainActivity activity, Uri uri) {
            this.activityRef = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        public void a() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getUriPermissions(), REQUEST_URI);
        }

        @Override
        public void b() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.openCropEraser(uri);
        }

        @Override
        public void cancel() {
            // Nothing to cancel
        }
    }

    /**
     * Same pattern, opening the photo editor with the stored images.
     */
    private static final class ImageListCallbackC implements o6.a_2 {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private ImageListCallbackC(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void a() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getListPermissions(), REQUEST_IMAGE_LIST_C);
        }

        @Override
        public void b() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.openPhotoEditor(images);
        }

        @Override
        public void cancel() {
            // Nothing to cancel
        }
    }

    /**
     * Same pattern, opening free style with the stored images.
     */
    private static final class ImageListCallbackD implements o6.a_2 {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private ImageListCallbackD(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void a() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getImageListPermissions(), REQUEST_IMAGE_LIST_D);
        }

        @Override
        public void b() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.openFreeStyle(images);
        }

        @Override
        public void cancel() {
            // Nothing to cancel
        }
    }

    /**
     * Expects a requestCode from this class. Unknown codes fall through the switch and do nothing.
     * Case labels need compile-time constants, so the codes must stay static final int literals.
     */
    static void onPermissionResult(@NonNull MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GALLERY_IMAGES:
                // The stored callback runs only when g_2.f accepts the results. A null slot, as
                // after a repeated result, is skipped.
                if (g_2.f(grantResults)) {
                    if (pendingGalleryCallback != null) {
                        pendingGalleryCallback.b();
                    }
                }
                // The slot is cleared whether or not permission was granted, so a stale callback
                // never runs on a later result.
                pendingGalleryCallback = null;
                break;
            case REQUEST_URI:
                if (g_2.f(grantResults)) {
                    if (pendingUriCallback != null) {
                        pendingUriCallback.b();
                    }
                }
                pendingUriCallback = null;
                break;
            case REQUEST_IMAGE_LIST_C:
                if (g_2.f(grantResults)) {
                    if (pendingImageListCallbackC != null) {
                        pendingImageListCallbackC.b();
                    }
                }
                pendingImageListCallbackC = null;
                break;
            case REQUEST_IMAGE_LIST_D:
                if (g_2.f(grantResults)) {
                    if (pendingImageListCallbackD != null) {
                        pendingImageListCallbackD.b();
                    }
                }
                pendingImageListCallbackD = null;
                break;
            // From here on no state is kept. A grant calls the action on the activity argument,
            // and a denial does nothing unless a case handles it.
            case REQUEST_STORAGE:
                if (g_2.f(grantResults)) {
                    activity.pickImagesForEraser();
                }
                break;
            case REQUEST_STORAGE_CAMERA:
                if (g_2.f(grantResults)) {
                    activity.pickImagesForCollage();
                }
                break;
            case REQUEST_STORAGE_READ:
                if (g_2.f(grantResults)) {
                    activity.pickImagesForFreeStyle();
                }
                break;
            case REQUEST_STORAGE_WRITE:
                if (g_2.f(grantResults)) {
                    activity.openFramesWithCamera();
                }
                break;
            case REQUEST_STORAGE_READ_CAMERA:
                if (g_2.f(grantResults)) {
                    activity.openFramesWithStorage();
                }
                break;
            case REQUEST_CAMERA_OPEN:
                if (g_2.f(grantResults)) {
                    activity.openCamera();
                }
                break;
            case REQUEST_CAMERA_PHOTO:
                if (g_2.f(grantResults)) {
                    activity.openCameraFilters();
                } else {
                    // On denial, g_2.d on the same cameraPermission array decides between showing
                    // the denied dialog and calling onCameraDenied.
                    if (!g_2.d(activity, cameraPermission)) {
                        activity.showCameraDeniedDialog();
                    } else {
                        activity.onCameraDenied();
                    }
                }
                break;
            case REQUEST_CAMERA_B:
                if (g_2.f(grantResults)) {
                    activity.openCameraImageList();
                }
                break;
            // On denial only the dialog branch exists. When g_2.d returns true, nothing happens.
            case REQUEST_READ_STORAGE_D:
                if (g_2.f(grantResults)) {
                    activity.runPendingAction();
                } else {
                    if (!g_2.d(activity, readStoragePermissionsD)) {
                        activity.showStorageDeniedDialog();
                    }
                }
                break;
            case REQUEST_READ_STORAGE_F:
                if (g_2.f(grantResults)) {
                    activity.openCutOutListWithStorage();
                } else {
                    if (!g_2.d(activity, readStoragePermissionsF)) {
                        activity.showStorageDeniedDialog();
                    }
                }
                break;
            case REQUEST_WRITE_STORAGE_H:
                if (g_2.f(grantResults)) {
                    activity.launchCropPicker();
                }
                break;
            case REQUEST_WRITE_STORAGE_J:
                if (g_2.f(grantResults)) {
                    activity.openVideoEditor();
                }
                break;
            case REQUEST_READ_WRITE_STORAGE:
                if (g_2.f(grantResults)) {
                    activity.openPasteWithStorage();
                }
                break;
            case REQUEST_READ_STORAGE_N:
                if (g_2.f(grantResults)) {
                    activity.pickImageFromGallery();
                } else {
                    if (!g_2.d(activity, readStoragePermissionsN)) {
                        activity.showStorageDeniedDialog();
                    }
                }
                break;
            case REQUEST_CAMERA_WRITE_STORAGE:
                if (g_2.f(grantResults)) {
                    activity.takePhoto();
                }
                break;
            case REQUEST_CAMERA_READ_STORAGE:
                if (g_2.f(grantResults)) {
                    activity.takePhotoReadStorage();
                }
                break;
        }
    }
    /**
     * Asks for CAMERA before WRITE_EXTERNAL_STORAGE, the reverse of cameraWritePermissionsT. Grant
     * results follow the order of the array passed in.
     */
    static void requestCameraOpen(@NonNull MainActivity activity) {
        if (g_2.b(activity, cameraWritePermissionsX)) {
            activity.openCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWritePermissionsX, REQUEST_CAMERA_OPEN);
        }
    }

    static void requestCameraPhoto(@NonNull MainActivity activity) {
        // The same array is checked again on denial in onPermissionResult, so both places stay
        // consistent.
        if (g_2.b(activity, cameraPermission)) {
            activity.openCameraFilters();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermission, REQUEST_CAMERA_PHOTO);
        }
    }

    static void requestReadStorageB(@NonNull MainActivity activity) {
        if (g_2.b(activity, readStoragePermissionsB)) {
            activity.openCameraImageList();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsB, REQUEST_CAMERA_B);
        }
    }

    static void requestReadStorageD(@NonNull MainActivity activity) {
        if (g_2.b(activity, readStoragePermissionsD)) {
            activity.runPendingAction();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsD, REQUEST_READ_STORAGE_D);
        }
    }

    static void requestReadStorageF(@NonNull MainActivity activity) {
        if (g_2.b(activity, readStoragePermissionsF)) {
            activity.openCutOutListWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsF, REQUEST_READ_STORAGE_F);
        }
    }

    static void requestWriteStorageH(@NonNull MainActivity activity) {
        if (g_2.b(activity, writeStoragePermissionsH)) {
            activity.launchCropPicker();
        } else {
            ActivityCompat.requestPermissions(activity, writeStoragePermissionsH, REQUEST_WRITE_STORAGE_H);
        }
    }

    static void requestWriteStorageJ(@NonNull MainActivity activity) {
        if (g_2.b(activity, writeStoragePermissionsJ)) {
            activity.openVideoEditor();
        } else {
            ActivityCompat.requestPermissions(activity, writeStoragePermissionsJ, REQUEST_WRITE_STORAGE_J);
        }
    }

    static void requestReadWriteStorage(@NonNull MainActivity activity) {
        if (g_2.b(activity, readWriteStoragePermissions)) {
            activity.openPasteWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, readWriteStoragePermissions, REQUEST_READ_WRITE_STORAGE);
        }
    }

    static void requestReadStorageN(@NonNull MainActivity activity) {
        if (g_2.b(activity, readStoragePermissionsN)) {
            activity.pickImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsN, REQUEST_READ_STORAGE_N);
        }
    }

    static void requestCameraWriteStorage(@NonNull MainActivity activity) {
        if (g_2.b(activity, cameraWriteStoragePermissionsP)) {
            activity.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWriteStoragePermissionsP, REQUEST_CAMERA_WRITE_STORAGE);
        }
    }

    static void requestCameraReadStorage2(@NonNull MainActivity activity) {
        if (g_2.b(activity, cameraReadStoragePermissionsR)) {
            activity.takePhotoReadStorage();
        } else {
            ActivityCompat.requestPermissions(activity, cameraReadStoragePermissionsR, REQUEST_CAMERA_READ_STORAGE);
        }
    }

    // Permission request codes for specific actions
    private static final int REQUEST_CAMERA_B = 11;
    /**
     * Second block of codes, continuing from 11 after REQUEST_CAMERA_PHOTO. New codes must not
     * reuse 0 to 19.
     */
    private static final int REQUEST_READ_STORAGE_D = 12;
    private static final int REQUEST_READ_STORAGE_F = 13;
    private static final int REQUEST_WRITE_STORAGE_H = 14;
    private static final int REQUEST_WRITE_STORAGE_J = 15;
    private static final int REQUEST_READ_WRITE_STORAGE = 16;
    private static final int REQUEST_READ_STORAGE_N = 17;
    private static final int REQUEST_CAMERA_WRITE_STORAGE = 18;
    private static final int REQUEST_CAMERA_READ_STORAGE = 19;
    // Permission arrays

    private static final String[] galleryStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Several arrays hold the same single permission but stay separate fields. Each request method
     * and its getter refer to its own array.
     */
    private static final String[] uriStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] listStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] imageListPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] storageWritePermissionsN =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] storageWritePermissionsP =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] storageWritePermissionsR =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Storage is listed before CAMERA here. Do not assume a fixed position when reading grant
     * results across these arrays.
     */
    private static final String[] cameraWritePermissionsT =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static final String[] cameraReadPermissionsV =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static final String[] cameraWritePermissionsX =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] cameraPermission =
            new String[]{Manifest.permission.CAMERA};

    private static final String[] readStoragePermissionsB =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] readStoragePermissionsD =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] readStoragePermissionsF =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] writeStoragePermissionsH =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] writeStoragePermissionsJ =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Both storage permissions are requested together under one code.
     */
    private static final String[] readWriteStoragePermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] readStoragePermissionsN =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] cameraWriteStoragePermissionsP =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] cameraReadStoragePermissionsR =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
}
