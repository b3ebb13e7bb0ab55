/*
 * Runs after an interstitial is dismissed: it applies a fade transition on the activity and tells
 * the app's callback that the ad closed.
 */
package ads;

import android.app.Activity;

class CloseAdTask implements Runnable {

    final InterstitialContentCallback contentCallback;

    CloseAdTask(InterstitialContentCallback contentCallback) {
        this.contentCallback = contentCallback;
    }

    @Override
    public void run() {
        // Nothing happens without a callback; with one, the stored context must be an Activity or
        // the cast throws.
        if (contentCallback.callback != null) {
            ((Activity) contentCallback.context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            contentCallback.callback.onAdClosed();
        }
    }
}
