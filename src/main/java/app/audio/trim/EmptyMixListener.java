package app.audio.trim;

import listeners.ExportCallback;

import android.net.Uri;

/**
 * Callback that ignores every status and level report.
 */
public final class EmptyMixListener implements ExportCallback {
    @Override
    public final void onStatus(String status, Uri result, String error) {
    }

    @Override
    public final void onLevel(float percent) {
    }
}
