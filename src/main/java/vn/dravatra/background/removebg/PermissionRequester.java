/*
 * Routes each MainActivity feature that needs camera or storage access through a permission gate.
 * A feature method checks its permission array with PermissionUtils.hasSelfPermissions and either
 * runs the activity method at once or calls ActivityCompat.requestPermissions with a fixed request
 * code. The result comes back through onRequestPermissionsResult, which switches on that code and
 * runs the same action only when every grant result passes. The four actions that carry an image
 * list or a Uri park that data in a static GrantableRequest slot between request and result; the
 * other actions take no argument and need no stored state. The request side and the result side
 * share each array and code, so a change to one must be matched in the other.
 */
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
     * All state lives in static fields, so it is shared by every MainActivity instance in the
     * process.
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
    private static final int REQUEST_PHOTO_EDITOR = 2;
    private static final int REQUEST_FREE_STYLE = 3;
    private static final int REQUEST_FREE_STYLE_PICK = 4;
    private static final int REQUEST_COLLAGE_PICK = 5;
    private static final int REQUEST_EDITOR_PICK = 6;
    private static final int REQUEST_STORAGE_WRITE = 7;
    private static final int REQUEST_STORAGE_READ_CAMERA = 8;
    /**
     * The result case for this code only acts on a grant; a denial shows nothing.
     */
    private static final int REQUEST_CAMERA_OPEN = 9;
    private static final int REQUEST_CAMERA_PHOTO = 10;

    /**
     * Returns the shared array instance itself. The callbacks' proceed methods use these getters,
     * so a re-issued request asks for the same permissions as the first one.
     */
    static String[] getGalleryPermissions() {
        return galleryStoragePermissions;
    }

    static String[] getUriPermissions() {
        return uriStoragePermissions;
    }

    static String[] getPhotoEditorPermissions() {
        return photoEditorPermissions;
    }

    static String[] getFreeStylePermissions() {
        return freeStylePermissions;
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already held, openCollage runs with these images. Otherwise
     * the images are parked in pendingGalleryCallback before the request goes out, because the
     * later result delivers only a code and grant results, not the images.
     */
    static void openCollageWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, galleryStoragePermissions)) {
            activity.openCollage(images);
        } else {
            // Replaces any earlier pending gallery callback. If this runs twice before a result
            // arrives, only the second image list reaches openCollage.
            pendingGalleryCallback = new GalleryImagesCallback(activity, images);
            ActivityCompat.requestPermissions(activity, galleryStoragePermissions, REQUEST_GALLERY_IMAGES);
        }
    }

    /**
     * Same pattern as the collage path, but the data parked for the result is a single Uri for
     * openCropEraser.
     */
    static void openCropEraserWithPermissionCheck(@NonNull MainActivity activity, Uri uri) {
        if (PermissionUtils.hasSelfPermissions(activity, uriStoragePermissions)) {
            activity.openCropEraser(uri);
        } else {
            pendingUriCallback = new UriPermissionCallback(activity, uri);
            ActivityCompat.requestPermissions(activity, uriStoragePermissions, REQUEST_URI);
        }
    }

    /**
     * The images are parked in pendingPhotoEditorCallback only when the permission is missing;
     * otherwise openPhotoEditor receives them directly.
     */
    static void openPhotoEditorWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, photoEditorPermissions)) {
            activity.openPhotoEditor(images);
        } else {
            pendingPhotoEditorCallback = new PhotoEditorCallback(activity, images);
            ActivityCompat.requestPermissions(activity, photoEditorPermissions, REQUEST_PHOTO_EDITOR);
        }
    }

    /**
     * The images are parked in pendingFreeStyleCallback only when the permission is missing;
     * otherwise openFreeStyle receives them directly.
     */
    static void openFreeStyleWithPermissionCheck(@NonNull MainActivity activity, ArrayList<Image> images) {
        if (PermissionUtils.hasSelfPermissions(activity, freeStylePermissions)) {
            activity.openFreeStyle(images);
        } else {
            pendingFreeStyleCallback = new FreeStyleCallback(activity, images);
            ActivityCompat.requestPermissions(activity, freeStylePermissions, REQUEST_FREE_STYLE);
        }
    }

    /**
     * No callback is stored here. The result case calls a fixed activity method on whatever
     * activity onRequestPermissionsResult receives.
     */
    static void pickFreeStyleImagesWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, freeStylePickPermissions)) {
            activity.pickImagesForFreeStyle();
        } else {
            ActivityCompat.requestPermissions(activity, freeStylePickPermissions, REQUEST_FREE_STYLE_PICK);
        }
    }

    /**
     * Like the free-style pick, nothing is parked, and the result case calls pickImagesForCollage
     * on the activity it receives.
     */
    static void pickCollageImagesWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, collagePickPermissions)) {
            activity.pickImagesForCollage();
        } else {
            ActivityCompat.requestPermissions(activity, collagePickPermissions, REQUEST_COLLAGE_PICK);
        }
    }

    static void pickEditorImageWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, editorPickPermissions)) {
            activity.pickImagesForEditor();
        } else {
            ActivityCompat.requestPermissions(activity, editorPickPermissions, REQUEST_EDITOR_PICK);
        }
    }

    /**
     * Both WRITE_EXTERNAL_STORAGE and CAMERA must already be held for the direct call. The result
     * case needs every entry granted, so the order of the array does not change the outcome.
     */
    static void openFramesWriteCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, framesWriteCameraPermissions)) {
            activity.openFramesWriteCamera();
        } else {
            ActivityCompat.requestPermissions(activity, framesWriteCameraPermissions, REQUEST_STORAGE_WRITE);
        }
    }

    /**
     * Same as the write variant but with READ_EXTERNAL_STORAGE in place of WRITE_EXTERNAL_STORAGE.
     */
    static void openFramesReadCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, framesReadCameraPermissions)) {
            activity.openFramesReadCamera();
        } else {
            ActivityCompat.requestPermissions(activity, framesReadCameraPermissions, REQUEST_STORAGE_READ_CAMERA);
        }
    }

    // Store callbacks for pending permission requests
    private static GrantableRequest pendingGalleryCallback;
    /**
     * Each slot holds at most one pending request. It is set just before requestPermissions and
     * cleared in the matching result case, whether or not the grant passed.
     */
    private static GrantableRequest pendingUriCallback;
    private static GrantableRequest pendingPhotoEditorCallback;
    private static GrantableRequest pendingFreeStyleCallback;

    /**
     * Holds the activity through a WeakReference, so a parked request does not keep a finished
     * MainActivity reachable; the image list itself stays strongly held until the slot is cleared.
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
            // If the activity has already been collected, no request is made.
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getGalleryPermissions(), REQUEST_GALLERY_IMAGES);
        }

        @Override
        public void grant() {
            // Uses the activity captured at request time, not the one passed to
            // onRequestPermissionsResult. If that activity has been collected, the action is
            // dropped without any message.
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
     * Same structure as GalleryImagesCallback, parking a Uri for openCropEraser instead of an
     * image list.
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
     * Same structure as GalleryImagesCallback; on grant the parked images go to openPhotoEditor.
     */
    private static final class PhotoEditorCallback implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private PhotoEditorCallback(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getPhotoEditorPermissions(), REQUEST_PHOTO_EDITOR);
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
     * Same structure as GalleryImagesCallback; on grant the parked images go to openFreeStyle.
     */
    private static final class FreeStyleCallback implements GrantableRequest {
        private final WeakReference<MainActivity> activityRef;
        private final ArrayList<Image> images;

        private FreeStyleCallback(@NonNull MainActivity activity, ArrayList<Image> images) {
            this.activityRef = new WeakReference<>(activity);
            this.images = images;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, getFreeStylePermissions(), REQUEST_FREE_STYLE);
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
     * Dispatches a result by its request code. Codes 0 to 3 run through the stored callbacks;
     * every other code calls an activity method directly on the activity passed in. Example: a
     * REQUEST_STORAGE_READ_CAMERA result of [GRANTED, DENIED] fails verifyPermissions because
     * every entry must be granted, so openFramesReadCamera is not called. A code that matches no
     * case is ignored.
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
                // Cleared after both grant and denial, so a later result with the same code cannot
                // replay the old images.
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
            case REQUEST_PHOTO_EDITOR:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingPhotoEditorCallback != null) {
                        pendingPhotoEditorCallback.grant();
                    }
                }
                pendingPhotoEditorCallback = null;
                break;
            case REQUEST_FREE_STYLE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingFreeStyleCallback != null) {
                        pendingFreeStyleCallback.grant();
                    }
                }
                pendingFreeStyleCallback = null;
                break;
            // No slot to clear here, since the pick action takes no data.
            case REQUEST_FREE_STYLE_PICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForFreeStyle();
                }
                break;
            case REQUEST_COLLAGE_PICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForCollage();
                }
                break;
            case REQUEST_EDITOR_PICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImagesForEditor();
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
            // A denial has no branch here, so nothing is shown to the user.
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
                        activity.onCameraPermissionPermanentlyDenied();
                    } else {
                        activity.showCameraDeniedToast();
                    }
                }
                break;
            case REQUEST_CAMERA_IMAGE_LIST:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCameraImageList();
                }
                break;
            // On denial only the dialog branch exists. When it returns true, nothing happens.
            case REQUEST_PENDING_ACTION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.runPendingAction();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, pendingActionPermissions)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            // Handles denial the same way as REQUEST_PENDING_ACTION, but checks the rationale
            // against cutOutPermissions.
            case REQUEST_CUT_OUT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCutOutWithStorage();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cutOutPermissions)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            case REQUEST_CROP_PICKER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.launchCropPicker();
                }
                break;
            case REQUEST_VIDEO_ALBUM:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openVideoAlbum();
                }
                break;
            case REQUEST_READ_WRITE_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openPasteWithStorage();
                }
                break;
            // Handles denial the same way as REQUEST_PENDING_ACTION, checking the rationale
            // against galleryPickPermissions.
            case REQUEST_GALLERY_PICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickImageFromGallery();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, galleryPickPermissions)) {
                        activity.onStoragePermissionPermanentlyDenied();
                    }
                }
                break;
            // Both take-photo results only act on a grant; a denial shows nothing.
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
     * Asks for CAMERA before WRITE_EXTERNAL_STORAGE, the reverse of framesWriteCameraPermissions. Grant
     * results follow the order of the array passed in.
     */
    static void openCameraWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraWritePermissions)) {
            activity.openCamera();
        } else {
            // A denial of either CAMERA or WRITE_EXTERNAL_STORAGE fails the result case, and
            // openCamera does not run.
            ActivityCompat.requestPermissions(activity, cameraWritePermissions, REQUEST_CAMERA_OPEN);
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

    /**
     * Needs only WRITE_EXTERNAL_STORAGE despite the camera name; the result case only acts on a
     * grant.
     */
    static void openCameraImageListWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraImageListPermissions)) {
            activity.openCameraImageList();
        } else {
            ActivityCompat.requestPermissions(activity, cameraImageListPermissions, REQUEST_CAMERA_IMAGE_LIST);
        }
    }

    /**
     * The denial branch for REQUEST_PENDING_ACTION checks the rationale against this same
     * pendingActionPermissions array, so the request and the check always cover the same
     * permission.
     */
    static void runPendingActionWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, pendingActionPermissions)) {
            activity.runPendingAction();
        } else {
            ActivityCompat.requestPermissions(activity, pendingActionPermissions, REQUEST_PENDING_ACTION);
        }
    }

    /**
     * The same cutOutPermissions array drives both this request and the rationale check on denial.
     */
    static void openCutOutWithStorageWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cutOutPermissions)) {
            activity.openCutOutWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, cutOutPermissions, REQUEST_CUT_OUT);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE; a denied result does nothing.
     */
    static void launchCropPickerWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cropPickerPermissions)) {
            activity.launchCropPicker();
        } else {
            ActivityCompat.requestPermissions(activity, cropPickerPermissions, REQUEST_CROP_PICKER);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE; a denied result does nothing.
     */
    static void openVideoAlbumWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, videoAlbumPermissions)) {
            activity.openVideoAlbum();
        } else {
            ActivityCompat.requestPermissions(activity, videoAlbumPermissions, REQUEST_VIDEO_ALBUM);
        }
    }

    /**
     * Both READ and WRITE must be granted. Example: READ granted and WRITE denied gives grant
     * results [GRANTED, DENIED], verifyPermissions fails, and openPasteWithStorage is skipped.
     */
    static void openPasteWithStorageWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readWriteStoragePermissions)) {
            activity.openPasteWithStorage();
        } else {
            ActivityCompat.requestPermissions(activity, readWriteStoragePermissions, REQUEST_READ_WRITE_STORAGE);
        }
    }

    /**
     * Needs READ_EXTERNAL_STORAGE, and the denial branch reuses galleryPickPermissions for the
     * rationale check.
     */
    static void pickImageFromGalleryWithPermissionCheck(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, galleryPickPermissions)) {
            activity.pickImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(activity, galleryPickPermissions, REQUEST_GALLERY_PICK);
        }
    }

    /**
     * Asks for CAMERA then WRITE_EXTERNAL_STORAGE, the same order as cameraWritePermissions, and
     * runs takePhoto on success.
     */
    static void requestCameraWriteStorage(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, takePhotoPermissions)) {
            activity.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, takePhotoPermissions, REQUEST_CAMERA_WRITE_STORAGE);
        }
    }

    /**
     * Asks for CAMERA then READ_EXTERNAL_STORAGE and runs takePhotoWithReadStorage on success.
     */
    static void requestCameraReadStorage(@NonNull MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, takePhotoReadStoragePermissions)) {
            activity.takePhotoWithReadStorage();
        } else {
            ActivityCompat.requestPermissions(activity, takePhotoReadStoragePermissions, REQUEST_CAMERA_READ_STORAGE);
        }
    }

    // Permission request codes for specific actions
    private static final int REQUEST_CAMERA_IMAGE_LIST = 11;
    /**
     * This block continues from 11, after the first block ends at 10.
     */
    private static final int REQUEST_PENDING_ACTION = 12;
    private static final int REQUEST_CUT_OUT = 13;
    private static final int REQUEST_CROP_PICKER = 14;
    private static final int REQUEST_VIDEO_ALBUM = 15;
    private static final int REQUEST_READ_WRITE_STORAGE = 16;
    private static final int REQUEST_GALLERY_PICK = 17;
    private static final int REQUEST_CAMERA_WRITE_STORAGE = 18;
    private static final int REQUEST_CAMERA_READ_STORAGE = 19;
    // Permission arrays

    private static final String[] galleryStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static field initializers run when the class is initialized, before any static method here
     * can execute, so the arrays are ready even though they are declared after the methods that
     * read them.
     */
    private static final String[] uriStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] photoEditorPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] freeStylePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] freeStylePickPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] collagePickPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] editorPickPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * WRITE then CAMERA; cameraWritePermissions lists the same two permissions in reverse.
     */
    private static final String[] framesWriteCameraPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * READ then CAMERA, so grant results come back as [read, camera].
     */
    private static final String[] framesReadCameraPermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static final String[] cameraWritePermissions =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shared by openCameraFiltersWithPermissionCheck and the REQUEST_CAMERA_PHOTO denial check.
     */
    private static final String[] cameraPermission =
            new String[]{Manifest.permission.CAMERA};

    private static final String[] cameraImageListPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * READ only, and used both for the request and for the rationale check in the
     * REQUEST_PENDING_ACTION case.
     */
    private static final String[] pendingActionPermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] cutOutPermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] cropPickerPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] videoAlbumPermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The only set asking for both READ and WRITE storage, in that order.
     */
    private static final String[] readWriteStoragePermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] galleryPickPermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Matches cameraWritePermissions entry for entry but is a separate array used only by
     * requestCameraWriteStorage.
     */
    private static final String[] takePhotoPermissions =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * CAMERA then READ_EXTERNAL_STORAGE; both must pass before takePhotoWithReadStorage runs.
     */
    private static final String[] takePhotoReadStoragePermissions =
            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
}
