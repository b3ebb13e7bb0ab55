/*
 * Routes ad requests from the app to one provider per ad format, chosen by an integer type code.
 * getInstance builds the single dispatcher once. It starts the Mobile Ads SDK and wires up the
 * banner, native, rewarded and interstitial providers. show and load then forward each call, with
 * its context, container and callback, to the matching provider. The native, rewarded and
 * interstitial providers are process-wide singletons, so their loaded ads, retry counts and
 * callbacks are shared with any code that reaches them directly, while the banner provider is a
 * new instance owned by this dispatcher.
 */
package ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import adcore.AdController;

public class AdDispatcher implements AdController, OnInitializationCompleteListener {

    /**
     * Held for the life of the process and assigned only inside the synchronized getInstance.
     */
    private static AdDispatcher instance;
    private AdProvider banner;
    private AdProvider rewarded;
    private AdProvider nativeAd;
    private AdProvider interstitial;
    private AdProvider fallback;

    /**
     * The app's one dispatcher; the first call initializes it with the application context.
     */
    public static synchronized AdDispatcher getInstance(Context context) {
        // Only the application context is passed on, so the long-lived singleton does not keep an
        // activity alive; later calls with other contexts get the same instance and their context
        // is ignored.
        if (instance == null) {
            instance = new AdDispatcher();
            instance.init(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        // The SDK is started before the providers are created, and the providers issue requests
        // only when load or show is called later.
        MobileAds.initialize(context);
        banner = new BannerAd();
        nativeAd = NativeAdManager.getInstance();
        rewarded = RewardedAdManager.getInstance();
        interstitial = InterstitialAdManager.getInstance();
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }

    // Types: 0 banner, 1 native, 2 rewarded, 3 interstitial, 4 fallback
    @Override
    public void show(Context context, View viewContainer, int type, AdCallback callback) {
        // Codes outside 0 to 4 match no case and do nothing, and a missing provider is skipped the
        // same way; in both cases the callback is not called, so the caller gets no signal.
        switch (type) {
            case 0:
                if (banner != null) {
                    banner.show(context, viewContainer, callback);
                }
                break;
            case 1:
                if (nativeAd != null) {
                    nativeAd.show(context, viewContainer, callback);
                }
                break;
            case 2:
                if (rewarded != null) {
                    rewarded.show(context, viewContainer, callback);
                }
                break;
            case 3:
                if (interstitial != null) {
                    interstitial.show(context, viewContainer, callback);
                }
                break;
            case 4:
                if (fallback != null) {
                    fallback.show(context, viewContainer, callback);
                }
        }
    }

    @Override
    public void load(Context context, View viewContainer, int type, AdCallback callback) {
        // Uses the same mapping as show; for example, type 3 reaches the interstitial singleton,
        // which starts an asynchronous request and reports back through the callback later.
        switch (type) {
            case 0:
                if (banner != null) {
                    banner.load(context, viewContainer, callback);
                }
                break;
            case 1:
                if (nativeAd != null) {
                    nativeAd.load(context, viewContainer, callback);
                }
                break;
            case 2:
                if (rewarded != null) {
                    rewarded.load(context, viewContainer, callback);
                }
                break;
            case 3:
                if (interstitial != null) {
                    interstitial.load(context, viewContainer, callback);
                }
                break;
            case 4:
                if (fallback != null) {
                    fallback.load(context, viewContainer, callback);
                }
        }
    }

    @Override
    public boolean isAdLoaded(int type) {
        // Unlike show and load, this has no null checks for types 0 to 3. A null provider for those
        // types throws NullPointerException, type 4 returns false while it has no provider, and
        // any other type returns false.
        switch (type) {
            case 0:
                return banner.isAdLoaded();
            case 1:
                return nativeAd.isAdLoaded();
            case 2:
                return rewarded.isAdLoaded();
            case 3:
                return interstitial.isAdLoaded();
            case 4:
                return fallback != null && fallback.isAdLoaded();
            default:
                return false;
        }
    }
}
