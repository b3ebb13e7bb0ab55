/*
 * Receives the outcome of one interstitial load request, storing the ad on success and driving the
 * retry loop on failure.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;


class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    final InterstitialAdManager manager;
    final AdCallback callback;
    final Context context;
    final View view;

    InterstitialLoadCallback(InterstitialAdManager manager, AdCallback callback, Context context, View view) {
        this.manager = manager;
        this.callback = callback;
        this.context = context;
        this.view = view;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // The ad is stored before the callback is notified, so a callback that calls isAdLoaded or
        // showAd already sees it.
        InterstitialAdManager.setInterstitialAd(manager, interstitialAd);
        if (callback != null) {
            callback.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        InterstitialAdManager.setInterstitialAd(manager, null);
        // The counter lives on the shared manager. Starting at 5, failures one to five reload at
        // once while it counts 4, 3, 2, 1, 0; the sixth failure finds 0, resets it to 5 and
        // schedules one retry on the main thread 60 seconds later.
        if (manager.retryCount == 0) {
            manager.retryCount = 5;
            if (Looper.getMainLooper() != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new RetryLoadTask(this), 60000);
            }
        } else {
            manager.retryCount--;
            manager.load(context, view, callback);
        }
    }
}
