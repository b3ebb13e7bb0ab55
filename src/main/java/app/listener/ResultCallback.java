package app.listener;

import android.content.Intent;

/**
 * What the extract sheet hands back to the screen that opened it: a result, or that it was closed.
 */
public interface ResultCallback {
    void onResult(Intent result);

    void onCanceled();
}
