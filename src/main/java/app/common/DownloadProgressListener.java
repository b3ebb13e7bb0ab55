package app.common;

/**
 * Told by app.util.SongDownloader, on the main thread, how a download goes.
 */
public interface DownloadProgressListener {
    /**
     * requestedKey is the saved file's path, or empty when the download failed.
     */
    void onDownloadFinished(String requestedKey, String downloadType);

    void onProgress(int percentage, String title);
}
