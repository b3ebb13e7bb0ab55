package com.galdafen.cropvideos;

import android.app.Application;

import androidx.fragment.app.Fragment;

import com.galdafen.cropvideos.pojo.VideoCropData;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Holds the app-wide state: the app config (from res/raw/app_config.json), the premium flag with
 * the callback told when it changes, the interstitial ad counters and the open editor.
 */
public class VideoCropApplication extends Application {

    private VideoCropData appConfig;
    private boolean premium;
    private PremiumCallback premiumCallback;
    private boolean showAd = true;
    /** Purchase screens closed without buying since the last ad. */
    public int adCounter;
    private Fragment editorFragment;

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.app_config), "UTF-8")) {
            appConfig = new Gson().fromJson(reader, VideoCropData.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("res/raw/app_config.json is unreadable", e);
        }
    }

    public VideoCropData getAppConfig() {
        return appConfig;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /** Told when a purchase changes the premium state; null when nobody listens. */
    public PremiumCallback getPremiumCallback() {
        return premiumCallback;
    }

    public void setPremiumCallback(PremiumCallback callback) {
        premiumCallback = callback;
    }

    public boolean shouldShowAd() {
        return showAd;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    public void resetAdCounter() {
        adCounter = 0;
    }

    public void setEditorFragment(Fragment fragment) {
        editorFragment = fragment;
    }

    public interface PremiumCallback {
        void onPremiumChanged(boolean premium);
    }
}
