package app.export;

import android.net.Uri;

/**
 * What the audio mixer reports while it writes a mix: progress in percent, then the written file.
 */
public interface ExportCallback {
    void onProgress(float percent);

    /**
     * filePath is empty when nothing was written (a playback that ended).
     */
    void onComplete(String filePath, Uri uri, String mimeType);
}
