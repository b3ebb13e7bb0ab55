package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ads.ScarAd;
import loader.AdLoadCallback;
import loader.AdLoader2;

/**
 * Base class for all adapters.
 */
public abstract class BaseAdapter implements AdapterApi {
    /**
     * Ads are keyed by placement id. ConcurrentHashMap rejects null keys, so a null placement id
     * makes the lookup in showAd throw NullPointerException.
     */
    protected Map ads = new ConcurrentHashMap();
    protected AdLoader2 adHandler;
    protected ScarAd currentAd;
    protected ErrorHandler errorHandler;

    public BaseAdapter(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void initialize(Context context, AdLoadCallback loadListener) {
        // This class never assigns adHandler; a subclass must set it before initialize or loadAd
        // is called.
        adHandler.initialize(context, loadListener);
    }

    @Override
    public void loadAd(
        Context context,
        String[] queryInfoIds,
        String[] signals,
        AdLoadCallback loadListener) {
        adHandler.loadAd(context, queryInfoIds, signals, loadListener);
    }

    /**
     * Shows the ad stored for the given placement on the main thread.
     *
     * @param activity    activity to show the ad in
     * @param queryInfoId query info id reported with a missing ad
     * @param placementId placement whose ad is shown
     */
    @Override
    public void showAd(
        final Activity activity,
        String queryInfoId,
        String placementId) {
        final ScarAd ad = (ScarAd) ads.get(placementId);

        if (ad == null) {
            // A missing ad is reported to the error handler rather than thrown, with the query
            // info id in the ad unit id slot.
            errorHandler.handleError(
                AdError2.noAdError(
                    placementId,
                    queryInfoId,
                    String.format("Could not find ad for placement '%s'.", placementId)));
        } else {
            currentAd = ad;

            // Showing is posted to the main thread, so this method returns before the ad is shown.
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    ad.show(activity);
                }
            });
        }
    }
}
