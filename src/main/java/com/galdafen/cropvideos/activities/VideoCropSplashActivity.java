/*
 * Serves as the launch screen. It clears the editing session, sets up app-wide helpers and, after
 * 1.5 seconds, opens the picker if onboarding is complete and onboarding otherwise. A launcher
 * start into a task that already has other activities finishes at once, so the user goes back to
 * where they were. Along the way it sets a default save folder, resets the stored first-run and
 * upgrade state after a version increase, makes sure storage directories exist, logs an analytics
 * event and starts a connectivity checker whose result it keeps. navigationHandler holds the
 * delayed navigation, and onDestroy clears it so a destroyed splash does not start the next
 * screen.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.billing.BillingManager;
import helpers.AppInitializer;
import app.media5.AppPreferences;
import app.media5.ConnectivityChecker;
import app.media5.PanelAnimator;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.onBoarding.OnBoardingActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class VideoCropSplashActivity extends AppBaseActivity {

    private int startupStage = 1;
    private View splashView;

    private boolean isStarted = false;
    private AppPreferences prefs;

    private FirebaseAnalytics analytics;

    private ConnectivityChecker consentManager;
    private BillingManager adLoader;
    /**
     * Holds the result passed to onConsentResult by the checker started in initConsentManager.
     */
    private boolean consentAccepted;
    /**
     * Built without a looper argument, so it uses the looper of the thread that creates the
     * activity.
     */
    private final Handler navigationHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoEditSession.clearInstance();
        AppInitializer.init(this);


        // Returns before setContentView, so none of the startup work below runs for this duplicate
        // launch.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_videocrop_splash);
        initAnalytics();
        bindSplashView();
        animateSplash();

        // initDefaultPreferences creates prefs, so it must run before checkVersionUpgrade, which
        // reads it.
        initDefaultPreferences();
        initConsentManager();
        checkVersionUpgrade();

        StorageManager2.getInstance2().ensureDirectories(this);


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "splash_item_name");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        scheduleNavigation();
    }


    private void bindSplashView() {

        splashView = findViewById(R.id.root_view);


    }

    private void scheduleNavigation() {
        AppPreferences prefs = new AppPreferences(this);
        // Uses its own AppPreferences rather than the field; the onboarding flag is read when the
        // delay ends, not when it is scheduled.
        navigationHandler.postDelayed(() -> navigateNext(prefs), 1500);

    }

    @Override
    protected void onDestroy() {
        // Clean up
        navigationHandler.removeCallbacksAndMessages(null);
        if (adLoader != null) {
            adLoader.disconnect();
            adLoader.setListener(null);
        }
        super.onDestroy();
    }

    private void animateSplash() {
        new PanelAnimator(this).pulseSmall(splashView, 0);


    }






    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void initDefaultPreferences() {
        prefs = new AppPreferences(this);
        // An empty saved path counts as unset and is replaced with the default folder name.
        if (prefs.getSavedPath().equals(""))
            prefs.setSavedPath(getString(R.string.default_app_folder));
    }







    private void onConsentResult(boolean consent) {
        // The checker is stopped after its first result.
        consentManager.stop();
        consentAccepted = consent;
    }

    private void navigateNext(AppPreferences prefs) {
        boolean isOnBoardingComplete = prefs.isOnboardingComplete();
        Intent intent;

        // Both branches finish the splash, so back does not return to it.
        if (isOnBoardingComplete) {
            intent = new Intent(VideoCropSplashActivity.this, PickerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            intent = new Intent(this, OnBoardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }


    }


    private void onSystemUiVisibilityChanged(int visibility) {
        ConstraintLayout layout = findViewById(R.id.main_layout);
        layout.invalidate();
    }

    private void checkVersionUpgrade() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            long versionCode;
            // API 28 and above report the full long version code; older versions only have the int
            // field.
            if (Build.VERSION.SDK_INT >= 28) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }

            // Resets only when all three hold. With first-run 1, upgrade 1, a saved code of 12 and
            // an installed code of 13, all three values go back to zero.
            if (prefs.getFirstRunState() == 1)
                if (prefs.getUpgradeState() == 1)
                    if (prefs.getSavedVersionCode() < versionCode) {
                        prefs.setFirstRunState(0);
                        prefs.setUpgradeState(0);
                        prefs.setSavedVersionCode(0L);
                    }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    private ArrayList pendingRequests = new ArrayList<>();

    private void initConsentManager() {
        consentManager = new ConnectivityChecker();
        consentManager.start(this::onConsentResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);
    }



}
