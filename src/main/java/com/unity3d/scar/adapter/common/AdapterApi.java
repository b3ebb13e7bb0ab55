/*
 * Declares what an ad adapter offers. Initialization and batch loading report through an
 * AdLoadCallback, and showAd is addressed by placement id. Single interstitial or rewarded ads
 * load from an AdInfo with their own listener.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import ads.AdInfo;
import loader.AdLoadCallback;

/**
 * Interface for adapters.
 */
public interface AdapterApi {
    void initialize(Context context, AdLoadCallback callback);

    void loadAd(
        Context context,
        String[] queryInfoIds,
        String[] signals,
        AdLoadCallback callback);

    /**
     * Shows the ad stored for the given placement.
     */
    void showAd(
        Activity context,
        String queryInfoId,
        String placementId);

    void loadInterstitialAd(
        Context context,
        AdInfo adInfo,
        AdLoadListener loadListener);

    void loadRewardedAd(
        Context context,
        AdInfo adInfo,
        AdShowListener adLoadListener);
}
