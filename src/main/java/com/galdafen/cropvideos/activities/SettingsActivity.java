/*
 * Runs the settings screen: rows that open the tutorial, store listing, support email, purchase
 * screens and web pages, plus two segmented tab controls for saved choices. Tab selections are
 * kept in fields during the visit and written to AppPreferences only in onBackPressed, which both
 * the toolbar back button and the system back key reach. A ConnectivityChecker started in onStart
 * and stopped in onStop keeps the connected flag used by the terms and privacy rows. The storage
 * row opens the purchase screen for a result, and returning from it schedules an interstitial ad.
 */
package com.galdafen.cropvideos.activities;

import app.listeners.IndexListener;

import R.AppBaseActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.media5.AdDisplayHelper;
import app.media5.AppPreferences;
import app.media5.ConnectivityChecker;
import app.media5.FeedbackHelper;
import app.media5.PurchaseGate;
import app.media5.SingleClickListener;

import com.galdafen.cropvideos.R;
import com.flyco.tablayout.SegmentTabLayout;

import java.util.Objects;

public class SettingsActivity extends AppBaseActivity {

    private ImageView backButton;
    private LinearLayout tutorialRow, rateRow, supportRow, storageRow, purchaseRow, termsRow, policyRow;
    private AppPreferences appManager;
    private String[] firstTabData, secondTabData;
    private ConnectivityChecker visibilityObserver;
    /**
     * Starts true; changed only by onConnectionChanged while the checker runs.
     */
    public boolean connected = true;

    /**
     * An empty string means the tab was not changed during this visit, so onBackPressed skips
     * saving it.
     */
    private String currentFirstTab = "";
    private String currentSecondTab = "";
    private long mLastClickTime = 0;

    private void setupStatusBar() {
        // Clearing the translucent flag and adding the bar-background flag lets the solid colour
        // below show.
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(ContextCompat.getColor(this, R.color.settings_status_bar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the toolbar was not installed as the action bar; the empty title leaves the
        // toolbar without text.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        setupStatusBar();
        // Labels and preferences must be loaded before setupTabs, which reads both.
        loadTabLabels();
        initPreferences();
        bindViews();
        setupListeners();
        setupTabs();
        visibilityObserver = new ConnectivityChecker();
    }

    private void bindViews() {
        backButton = findViewById(R.id.back_btn);
        tutorialRow = findViewById(R.id.tutorial_view);
        rateRow = findViewById(R.id.rateus_view);
        storageRow = findViewById(R.id.external_path);
        purchaseRow = findViewById(R.id.purchase_feature);
        supportRow = findViewById(R.id.customer_support);
        termsRow = findViewById(R.id.termsOfUse);
        policyRow = findViewById(R.id.pravicyPolicy);

    }

    private void setupListeners() {
        backButton.setOnClickListener(this::onBackClicked);

        tutorialRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                Intent goToTutorial = new Intent(SettingsActivity.this, TutorialActivity.class);
                startActivity(goToTutorial);
            }
        });

        supportRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSupport();
            }
        });

        rateRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String appName = getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            }
        });

        storageRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the purchase screen with request code 123, which onActivityResult checks
                // when it returns.
                PurchaseGate.openPurchaseScreenForResult(SettingsActivity.this, false, 123);
            }
        });

        purchaseRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PurchasedActivity.class);
                startActivity(intent);
            }
        });

        termsRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!connected) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", getResources().getString(R.string.terms_conditions));
                    startActivity(intent);
                }
            }
        });

        policyRow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!connected) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", getResources().getString(R.string.privacy_policy));
                    startActivity(intent);
                }
            }
        });
    }

    private void setupTabs() {
        SegmentTabLayout firstTab = findViewById(R.id.first_tab);
        SegmentTabLayout secondTab = findViewById(R.id.second_tab);

        firstTab.setTabData(firstTabData);
        secondTab.setTabData(secondTabData);

        // Needs at least two labels; a saved value equal to label 1 selects index 1, and anything
        // else, including no saved value, selects index 0.
        if (appManager.getFirstTab().equals(firstTabData[1])) {
            firstTab.setCurrentTab(1);
        } else {
            firstTab.setCurrentTab(0);
        }

        // Needs at least three labels; a saved value matching none of them leaves the control's
        // own default selection.
        if (appManager.getSecondTab().equals(secondTabData[0])) {
            secondTab.setCurrentTab(0);
        } else if (appManager.getSecondTab().equals(secondTabData[1])) {
            secondTab.setCurrentTab(1);
        } else if (appManager.getSecondTab().equals(secondTabData[2])) {
            secondTab.setCurrentTab(2);
        }

        firstTab.setOnTabSelectListener(new IndexListener() {
            @Override
            public void onTabReselect(int position) {
            }

            @Override
            public void onTabSelect(int position) {
                // Only the first tab sets RESULT_OK, so the caller is told about a change to this
                // tab but not to the second.
                SettingsActivity.this.setResult(RESULT_OK);
                // Kept in memory only; it is saved when the screen is left through onBackPressed.
                currentFirstTab = firstTabData[position];
            }
        });

        secondTab.setOnTabSelectListener(new IndexListener() {
            @Override
            public void onTabSelect(int position) {
                currentSecondTab = secondTabData[position];
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    private void initPreferences() {
        appManager = new AppPreferences(this);
    }

    private void loadTabLabels() {
        firstTabData = getResources().getStringArray(R.array.sort_tab_labels);
        secondTabData = getResources().getStringArray(R.array.second_tab_labels);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visibilityObserver.start(isAvailable -> {
            onConnectionChanged(isAvailable);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Not null-checked: the checker is always created in onCreate before onStart runs.
        visibilityObserver.stop();

    }

    private void onConnectionChanged(boolean connected) {
        if (this.connected && !connected) {
            this.connected = false;
        } else if (!this.connected && connected) {
            this.connected = true;
        }
    }

    private void openSupport() {
        FeedbackHelper.sendFeedbackEmail(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            // Only the storage row's request code triggers this, and it does so whatever
            // resultCode was returned.
            AdDisplayHelper.scheduleInterstitialAd(SettingsActivity.this, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Saves only the tabs changed during this visit, so untouched choices keep their stored
        // values.
        if (!currentFirstTab.equals(""))
            appManager.saveFirstTab(currentFirstTab);

        if (!currentSecondTab.equals(""))
            appManager.saveSecondTab(currentSecondTab);

        // Sets the exit transition before finish() so it is used for closing this screen.
        overridePendingTransition(R.anim.settings_back_enter, R.anim.screen_exit);
        finish();
    }
}
