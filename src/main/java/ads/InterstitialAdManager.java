/*
 * Holds at most one loaded interstitial for the process and shows it full screen. load starts an
 * asynchronous request, and InterstitialLoadCallback stores the result back through
 * setInterstitialAd. show attaches an InterstitialContentCallback, which clears the ad and loads
 * the next one once it is dismissed or fails to show. isAdLoaded is just whether an ad is stored,
 * so show has an effect only after a load has completed.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;


public class InterstitialAdManager implements AdProvider {

    private static volatile InterstitialAdManager instance;
    private InterstitialAd interstitialAd;
    /**
     * Immediate retries left after failed loads; InterstitialLoadCallback counts it down and
     * resets it to 5 once it reaches 0.
     */
    int retryCount = 5;

    private InterstitialAdManager() {

    }

    /**
     * Static package-level setter through which the callback classes replace or clear the stored
     * ad.
     */
    static void setInterstitialAd(InterstitialAdManager manager, InterstitialAd interstitialAd) {
        manager.interstitialAd = interstitialAd;
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads without locking on every call.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void load(Context context, View viewContainer, AdCallback callback) {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialLoadCallback(this, callback, context, viewContainer));
    }

    @Override
    public void show(Context context, View viewContainer, AdCallback callback) {
        // With no stored ad this does nothing and the callback is never called; the context must
        // be an Activity.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new InterstitialContentCallback(this, context, viewContainer, callback));
            interstitialAd.show((Activity) context);
        }
    }

    /**
     * Shows the loaded interstitial to a non-premium user; otherwise the callback hears at once
     * that no ad is on screen.
     */
    public void showAd(Activity activity, boolean premium, AdCallback callback) {
        // Example: with premium=false and no ad loaded, onAdFinished fires immediately, so the
        // caller's flow goes on without waiting for an ad.
        if (premium || !isAdLoaded()) {
            callback.onAdFinished();
            return;
        }
        // Interstitials need no container; the null view is carried into the callbacks and passed
        // back to load on reload.
        show(activity, null, callback);
    }

    @Override
    public boolean isAdLoaded() {
        return interstitialAd != null;
    }
}
