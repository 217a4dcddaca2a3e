package download;

/**
 * Reports one download of downloadable content (EditorUtils.download*). Every call arrives on the
 * main thread: onStart, then onProgress (0-100), then either onSuccess or onFailure.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onSuccess();

    /** isFailed: the download broke (the caller shows its message); message: what went wrong. */
    void onFailure(boolean isFailed, String message);
}
