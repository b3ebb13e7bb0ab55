/*
 * Collects native ads delivered by an AdLoader into a list and binds a randomly chosen one to a
 * NativeAdView inside the caller's container. load starts a request only while the list is empty.
 * Nothing in this class removes ads after construction, so later loads return at once and show may
 * bind the same ad more than once.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;

import app.drawable.DrawableHolder;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.res.ResourceIds;

public class NativeAdManager implements AdProvider {

    public static volatile NativeAdManager instance;
    /**
     * Filled by the loader's listener; isAdLoaded turns true as soon as it holds one ad.
     */
    private List<NativeAd> ads = new ArrayList<>();

    private NativeAdManager() {
        ads.clear();
    }

    public static NativeAdManager getInstance() {
        if (instance == null) {
            synchronized (NativeAdManager.class) {
                if (instance == null) {
                    instance = new NativeAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void load(Context context, View viewContainer, AdCallback callback) {
        // A non-empty list skips loading entirely, so no new ad is requested and the callback is
        // not used.
        if (ads.size() != 0) {
            return;
        }

        // The loader and request are built and a load is started here
        AdLoader adLoader = new AdLoader.Builder(context, "")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Each delivered ad is appended to the list; the AdCallback given to load
                        // is not notified.
                        ads.add(nativeAd);
                    }
                })
                .build();

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    @Override
    public void show(Context context, View viewContainer, AdCallback callback) {
        Log.e("native", this.toString() + " native ad size " + ads.size());
        if(ads.size() <= 0) {
            return;
        }
        // The index is drawn uniformly from 0 to size minus 1: with 3 ads, nextInt(3) yields 0, 1
        // or 2. The container must hold a NativeAdView with id ResourceIds.viewId, or the lookup
        // or the cast below fails.
        NativeAd nativeAd = ads.get(new Random().nextInt(ads.size()));

        ColorDrawable backgroundColor = new ColorDrawable(Color.WHITE);
        DrawableHolder drawableHolder = new DrawableHolder.ColorDrawableBuilder()
                .withBackground(backgroundColor)
                .getHolder();

        ((NativeAdView) viewContainer.findViewById(ResourceIds.viewId)).setNativeAd(nativeAd);
    }

    @Override
    public boolean isAdLoaded() {
        return ads.size() > 0;
    }
}
