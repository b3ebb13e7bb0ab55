/*
 * Reports download start and failure, and asks whether a file is downloaded.
 */
package app.download2;

public interface DownloadListener {
    void onDownloadStarted(String fileName);
    void onDownloadFailed(String fileName);
    boolean isDownloaded(String fileName);
}
