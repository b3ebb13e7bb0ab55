package callbacks;

import android.net.Uri;

/**
 * What an export stage reports to its caller: progress as a fraction, then one of complete (with
 * the written file), error or cancel.
 */
public interface ExportListener {
    void onProgress(double progress);

    void onComplete(Uri uri);

    void onError(String message);

    void onCancel();
}
