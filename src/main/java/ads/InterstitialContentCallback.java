/*
 * Handles the full-screen events of one shown interstitial, passing them to the app's callback and
 * keeping the manager supplied with a fresh ad.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;


class InterstitialContentCallback extends FullScreenContentCallback {

    final InterstitialAdManager manager;
    final Context context;
    final View view;
    final AdCallback callback;

    InterstitialContentCallback(InterstitialAdManager manager, Context context, View view, AdCallback callback) {
        this.manager = manager;
        this.context = context;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The used ad is cleared before reloading, so isAdLoaded reads false until the new load
        // succeeds.
        InterstitialAdManager.setInterstitialAd(manager, null);
        manager.load(context, view, callback);
        // Posting with zero delay runs CloseAdTask after this callback returns rather than inside
        // it; new Handler() binds to the current thread's looper.
        new Handler().postDelayed(new CloseAdTask(this), 0);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        InterstitialAdManager.setInterstitialAd(manager, null);
        manager.load(context, view, callback);
        // A failure to show also triggers a reload, so a later showAd call can succeed.
        if (callback != null) {
            callback.onAdFailedToShow();
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        if (callback != null) {
            callback.onAdShown();
        }
    }
}
