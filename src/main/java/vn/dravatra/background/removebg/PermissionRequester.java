package vn.dravatra.background.removebg;

import android.Manifest;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.darsh.multipleimageselect.models.Image;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Static helper that pairs each permission set with a request code and a MainActivity action. Each
 * action runs at once when PermissionUtils.hasSelfPermissions accepts the set; otherwise it runs
 * from onRequestPermissionsResult once PermissionUtils.verifyPermissions accepts the grant results.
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
     * matching case in onRequestPermissionsResult. A shared value would send one request's result to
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
    static void openCollageWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, galleryStoragePermissions)) {
            activity.openCollage(images);
        } else {
            // Only one slot exists per kind. A second call before the result replaces the first
            // callback, so only the latest images are opened.
            pendingGalleryCallback = new GalleryImagesCallback(activity, images);
            ActivityCompat.requestPermissions(activity, galleryStoragePermissions, REQUEST_GALLERY_IMAGES);
        }
    }

    static void openCropEraserWithPermissionCheck(@NonNull MainActivity activity, Uri uri) {
        if (PermissionUtils.hasSelfPermissions(activity, uriStoragePermissions)) {
            activity.openCropEraser(uri);
        } else {
            pendingUriCallback = new UriPermissionCallback(activity, uri);
            ActivityCompat.requestPermissions(activity, uriStoragePermissions, REQUEST_URI);
        }
    }

    static void openPhotoEditorWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, listStoragePermissions)) {
            activity.openPhotoEditor(images);
        } else {
            pendingImageListCallbackC = new ImageListCallbackC(activity, images);
            ActivityCompat.requestPermissions(activity, listStoragePermissions, REQUEST_IMAGE_LIST_C);
        }
    }

    static void openFreeStyleWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, imageListPermissions)) {
            activity.openFreeStyle(images);
        } else {
            pendingImageListCallbackD = new ImageListCallbackD(activity, images);
            ActivityCompat.requestPermissions(activity, imageListPermissions, REQUEST_IMAGE_LIST_D);
        }
    }

    /**
     * No callback is stored here. The result case calls a fixed activity method on whatever
     * activity onRequestPermissionsResult receives.
     */
    static void pickFreeStyleImagesWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storageWritePermissionsN)) {
            activity.pickImagesForEraser();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsN, REQUEST_STORAGE);
        }
    }

    static void pickCollageImagesWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storageWritePermissionsP)) {
            activity.pickImagesForCollage();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsP, REQUEST_STORAGE_CAMERA);
        }
    }

    static void pickEditorImageWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storageWritePermissionsR)) {
            activity.pickImagesForFreeStyle();
        } else {
            ActivityCompat.requestPermissions(activity, storageWritePermissionsR, REQUEST_STORAGE_READ);
        }
    }

    static void openFramesWriteCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraWritePermissionsT)) {
            activity.openFramesWriteCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWritePermissionsT, REQUEST_STORAGE_WRITE);
        }
    }

    static void openFramesReadCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraReadPermissionsV)) {
            activity.openFramesReadCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraReadPermissionsV, REQUEST_STORAGE_READ_CAMERA);
        }
    }

    // Store callbacks for pending permission requests
    private static GrantableRequest pendingGalleryCallback;
    /**
     * Each slot holds at most one pending callback per request code. It is set only when
     * permission is missing and cleared once that code's result is handled.
     */
    private static GrantableRequest pendingUriCallback;
    private static GrantableRequest pendingImageListCallbackC;
    private static GrantableRequest pendingImageListCallbackD;

    /**
     * Holds the activity weakly, so a pending permission request does not keep a finished activity
     * in memory.
     */
    private static final class GalleryImagesCallback implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private GalleryImagesCallback(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        /**
         * Re-issues the same request with the same code, so its result lands in the same
         * onRequestPermissionsResult case.
         */
        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            // The activity may have been collected while the permission dialog was open. In that
            // case nothing runs.
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getGalleryPermissions(), REQUEST_GALLERY_IMAGES);
        }

        @Override
        public void grant() {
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
    private static final class UriPermissionCallback implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final Uri uri;

        private UriPermissionCallback(@NonNull MainActivity activity, Uri uri) {
            this.activityRef = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getUriPermissions(), REQUEST_URI);
        }

        @Override
        public void grant() {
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
    private static final class ImageListCallbackC implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private ImageListCallbackC(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getListPermissions(), REQUEST_IMAGE_LIST_C);
        }

        @Override
        public void grant() {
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
    private static final class ImageListCallbackD implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private ImageListCallbackD(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getImageListPermissions(), REQUEST_IMAGE_LIST_D);
        }

        @Override
        public void grant() {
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
    static void onRequestPermissionsResult(@NonNull MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GALLERY_IMAGES:
                // The stored callback runs only when verifyPermissions accepts the results. A null slot, as
                // after a repeated result, is skipped.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingGalleryCallback != null) {
                        pendingGalleryCallback.grant();
                    }
                }
                // The slot is cleared whether or not permission was granted, so a stale callback
                // never runs on a later result.
                pendingGalleryCallback = null;
                break;
            case REQUEST_URI:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingUriCallback != null) {
                        pendingUriCallback.grant();
                    }
                }
                pendingUriCallback = null;
                break;
            case REQUEST_IMAGE_LIST_C:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingImageListCallbackC != null) {
                        pendingImageListCallbackC.grant();
                    }
                }
                pendingImageListCallbackC = null;
                break;
            case REQUEST_IMAGE_LIST_D:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingImageListCallbackD != null) {
                        pendingImageListCallbackD.grant();
                    }
                }
                pendingImageListCallbackD = null;
                break;
            // From here on no state is kept. A grant calls the action on the activity argument,
            // and a denial does nothing unless a case handles it.
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForEraser();
                }
                break;
            case REQUEST_STORAGE_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForCollage();
                }
                break;
            case REQUEST_STORAGE_READ:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForFreeStyle();
                }
                break;
            case REQUEST_STORAGE_WRITE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openFramesWriteCamera();
                }
                break;
            case REQUEST_STORAGE_READ_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openFramesReadCamera();
                }
                break;
            case REQUEST_CAMERA_OPEN:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCamera();
                }
                break;
            case REQUEST_CAMERA_PHOTO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCameraFilters();
                } else {
                    // On denial, shouldShowRequestPermissionRationale on the same cameraPermission
                    // array decides between showing the denied dialog and the denied toast.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermission)) {
                        activity.onCameraPermissionDenied();
                    } else {
                        activity.showCameraDeniedToast();
                    }
                }
                break;
            case REQUEST_CAMERA_B:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCameraImageList();
                }
                break;
            // On denial only the dialog branch exists. When it returns true, nothing happens.
            case REQUEST_READ_STORAGE_D:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.runPendingAction();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, readStoragePermissionsD)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            case REQUEST_READ_STORAGE_F:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCutOutWithStorage();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, readStoragePermissionsF)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            case REQUEST_WRITE_STORAGE_H:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.launchCropPicker();
                }
                break;
            case REQUEST_WRITE_STORAGE_J:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openVideoAlbum();
                }
                break;
            case REQUEST_READ_WRITE_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openPasteWithStorage();
                }
                break;
            case REQUEST_READ_STORAGE_N:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImageFromGallery();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, readStoragePermissionsN)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            case REQUEST_CAMERA_WRITE_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.takePhoto();
                }
                break;
            case REQUEST_CAMERA_READ_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.takePhotoWithReadStorage();
                }
                break;
        }
    }
    /**
     * Asks for CAMERA before WRITE_EXTERNAL_STORAGE, the reverse of cameraWritePermissionsT. Grant
     * results follow the order of the array passed in.
     */
    static void openCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraWritePermissionsX)) {
            activity.openCamera();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWritePermissionsX, REQUEST_CAMERA_OPEN);
        }
    }

    static void openCameraFiltersWithPermissionCheck(@NonNull MainActivity activity) {
        // The same array is checked again on denial in onRequestPermissionsResult, so both places stay
        // consistent.
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermission)) {
            activity.openCameraFilters();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermission, REQUEST_CAMERA_PHOTO);
        }
    }

    static void requestReadStorageB(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readStoragePermissionsB)) {
            activity.openCameraImageList();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsB, REQUEST_CAMERA_B);
        }
    }

    static void runPendingActionWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readStoragePermissionsD)) {
            activity.runPendingAction();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsD, REQUEST_READ_STORAGE_D);
        }
    }

    static void requestReadStorageF(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readStoragePermissionsF)) {
            activity.openCutOutWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsF, REQUEST_READ_STORAGE_F);
        }
    }

    static void launchCropPickerWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, writeStoragePermissionsH)) {
            activity.launchCropPicker();
        } else {
            ActivityCompat.requestPermissions(activity, writeStoragePermissionsH, REQUEST_WRITE_STORAGE_H);
        }
    }

    static void requestWriteStorageJ(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, writeStoragePermissionsJ)) {
            activity.openVideoAlbum();
        } else {
            ActivityCompat.requestPermissions(activity, writeStoragePermissionsJ, REQUEST_WRITE_STORAGE_J);
        }
    }

    static void openPasteWithStorageWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readWriteStoragePermissions)) {
            activity.openPasteWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, readWriteStoragePermissions, REQUEST_READ_WRITE_STORAGE);
        }
    }

    static void requestReadStorageN(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readStoragePermissionsN)) {
            activity.pickImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(activity, readStoragePermissionsN, REQUEST_READ_STORAGE_N);
        }
    }

    static void requestCameraWriteStorage(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraWriteStoragePermissionsP)) {
            activity.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, cameraWriteStoragePermissionsP, REQUEST_CAMERA_WRITE_STORAGE);
        }
    }

    static void requestCameraReadStorage2(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraReadStoragePermissionsR)) {
            activity.takePhotoWithReadStorage();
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
