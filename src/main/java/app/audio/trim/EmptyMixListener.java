/*
 * Ignores both completion and progress callbacks, for callers that need an ExportCallback with no
 * reporting.
 */
package app.audio.trim;

import app.export.ExportCallback;

import android.net.Uri;

public final class EmptyMixListener implements ExportCallback {
    @Override
    public final void onComplete(String filePath, Uri uri, String mimeType) {
    }

    @Override
    public final void onProgress(float percent) {
    }
}
