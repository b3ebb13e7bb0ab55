/*
 * Shows the subscription purchase screen: two endless horizontal media carousels, clickable terms
 * and privacy links, a restore button and plan text filled in from billing callbacks. onCreate
 * wires the shared BillingManager to this activity as its PurchaseListener, then builds the views
 * in order. The billing callbacks (onPremiumStatusChanged, onSubscriptionChanged,
 * onSkuDetailsLoaded) rewrite the title, box title and subtitle and store premium state on the
 * application object. The connected field is kept current by a ConnectivityChecker between onStart
 * and onStop, and the link spans and restore feedback read it. Close and back share one exit path
 * that releases the video player and may count towards an interstitial.
 */
package com.galdafen.cropvideos.activities;

import adapter.CarouselAdapter;

import R.AppBaseActivity;

import app.billing.BillingManager;

import app.purchase.PurchaseListener;

import app.sku.PurchaseInfo;
import app.sku.SkuInfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.media5.AppPreferences;
import app.media5.ConnectivityChecker;
import app.media5.SingleClickListener;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.pojo.VideoCropData;
import com.galdafen.cropvideos.purchase.ImageAdapter;
import com.galdafen.cropvideos.purchase.VideoPlayerRecyclerView;
import com.galdafen.cropvideos.utils.CustomLinearLayoutManager;
import com.qonversion.android.sdk.Qonversion;

import java.util.List;

public class PurchasedActivity extends AppBaseActivity implements PurchaseListener {


    /**
     * Paged video carousel; it is given resIds and must have releasePlayer called on close and on
     * destroy.
     */
    private com.galdafen.cropvideos.purchase.VideoPlayerRecyclerView videoPlayerView;
    private RecyclerView carouselView;
    private TextView closeButton;
    private TextView linksView;
    /**
     * Held as fields so onDestroy can detach both spans from the text.
     */
    private SpannableString linkText;
    private ClickableSpan termsSpan, policySpan;
    private TextView titleView;
    private TextView actionTextView;
    private TextView subtitleView;
    private TextView boxTitleView;
    /**
     * Only set when the app config exists (see initBilling), so every use of it is null-guarded.
     */
    private BillingManager billingHelper;
    private ConnectivityChecker visibilityObserver;
    /**
     * Raw media used both as the player's resource array and as the video adapter's items.
     */
    private final int[] resIds = {R.raw.promo_1, R.raw.promo_2, R.raw.promo_3, R.raw.promo_4};
    private VideoCropData cropData;
    private ConstraintLayout restoreLayout;

    private final int[] imageResIds = {R.drawable.purchase_carousel_1,
            R.drawable.purchase_carousel_2,
            R.drawable.purchase_carousel_3,
            R.drawable.purchase_carousel_4,
            R.drawable.purchase_carousel_5,
            R.drawable.purchase_carousel_6};
    /**
     * Main-thread handler that drives the auto-scrolling image carousel.
     */
    private Handler scrollHandler;

    /**
     * Starts true so links work before the first connectivity callback arrives; updated only
     * through onConnectionChanged.
     */
    public boolean connected = true;

    private void setupStatusBar() {
        // The light-status-bar flag darkens the icons so they stay visible against the white bar
        // set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Ensures icons and status bar items are darkish
            getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(
                ContextCompat.getColor(this, android.R.color.white));

        // Needed for setStatusBarColor to take effect on the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased);
        // Attaching before initBilling means this activity is already the listener when the
        // subscription query reports back.
        BillingManager.getInstance().attach(this);
        initBilling();
        setupStatusBar();
        // Views must be bound before any of the setup calls below, which all dereference them.
        bindViews();
        // Loads cropData before setupBoxTitle, which returns early when it is still null.
        loadCropData();
        setupBoxTitle();
        setupVideoList();
        startAutoScroll();
        setupListeners();
        setupLinkSpans();
        loadSavedSubtitle();
        // Created here so that onStart, which always follows onCreate, can start it.
        visibilityObserver = new ConnectivityChecker();
    }

    private void bindViews() {
        videoPlayerView = findViewById(R.id.rv_videoRecyclerView);
        carouselView = findViewById(R.id.carouselRecyclerView);
        closeButton = findViewById(R.id.cancel);
        linksView = findViewById(R.id.other_links);
        restoreLayout = findViewById(R.id.restoreBtn);
        boxTitleView = findViewById(R.id.boxTitle);
        titleView = findViewById(R.id.textView3);
        subtitleView = findViewById(R.id.textView4);
        actionTextView = findViewById(R.id.action_textview);
    }

    private void initBilling() {
        VideoCropApplication playConfig = (VideoCropApplication) getApplicationContext();
        // Without crop data no billing is queried, so releaseBilling has nothing to release.
        if (playConfig.getAppConfig() == null) return;
        billingHelper = BillingManager.getInstance();
        billingHelper.querySubscriptions(false);
    }

    private void setupListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        // Each click checks the network live instead of reading the cached connected flag, so the
        // toast reflects the state at tap time.
        restoreLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!ConnectivityChecker.isNetworkAvailable(PurchasedActivity.this)) {
                    Toast.makeText(PurchasedActivity.this, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                } else {
                    // Starts a purchase flow on the shared manager with 0 as the second argument.
                    BillingManager.getInstance().launchPurchase(PurchasedActivity.this, 0);
                }
            }
        });

        linksView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupVideoList() {
        CustomLinearLayoutManager carouselManager = new CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        // PagerSnapHelper makes each fling settle on exactly one item.
        SnapHelper carouselSnap = new PagerSnapHelper();
        videoPlayerView.setLayoutManager(carouselManager);
        carouselSnap.attachToRecyclerView(videoPlayerView);
        videoPlayerView.setResArray(resIds);

        ImageAdapter videoAdapter = new ImageAdapter(this, resIds);
        videoPlayerView.setAdapter(videoAdapter);

        if (videoPlayerView != null && videoPlayerView.getLayoutManager() != null) {
            // Starts at position Integer.MAX_VALUE / 2 (1073741823); scrollToSnap later looks up
            // this same position.
            videoPlayerView.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2);
            // Posted so it runs after the layout pass triggered by scrollToPosition, when the item
            // view at that position exists.
            videoPlayerView.post(() -> scrollToSnap(carouselManager, carouselSnap));
        }
    }

    private void startAutoScroll() {
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        carouselView.setLayoutManager(layoutManager);
        carouselView.setHasFixedSize(true);

        CarouselAdapter adapter = new CarouselAdapter(this, imageResIds);
        carouselView.setAdapter(adapter);
        // Starts from the same middle position as the video list.
        carouselView.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2);

        adapter.setOnItemClickListener(position -> {
            // Every click scrolls so position 2 sits 20 px from the start, whatever position was
            // clicked.
            onItemClick(layoutManager, position);
        });

        // Keeps the carousel moving until the activity is destroyed
        scrollHandler = new Handler(Looper.getMainLooper());
        // Each run moves the carousel 4 px to the right and schedules itself again 1 ms later; the
        // first run is delayed 100 ms.
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the loop once the activity is destroyed; without this check the runnable
                // would keep rescheduling itself and touching a dead view.
                if (!isDestroyed()) {
                    carouselView.scrollBy(4, 0);
                    scrollHandler.postDelayed(this, 1);
                }
            }
        };
        scrollHandler.postDelayed(scrollRunnable, 100);
    }

    private static void onItemClick(CustomLinearLayoutManager layoutManager, int position) {
        layoutManager.scrollToPositionWithOffset(2, 20);
    }

    private void scrollToSnap(CustomLinearLayoutManager manager, SnapHelper snapHelper) {
        // Returns null if that position is not laid out yet; then an empty array is used and the
        // length check below skips scrolling.
        View target = manager.findViewByPosition(Integer.MAX_VALUE / 2);
        final int[] snapDistance;
        if (target != null) {
            snapDistance = snapHelper.calculateDistanceToFinalSnap(manager, target);
        } else {
            snapDistance = new int[]{};
        }
        // Scrolls only when the snap helper reports a non-zero offset, e.g. {-12, 0} moves the
        // list 12 px left so the middle item is centred.
        if (snapDistance != null && snapDistance.length > 1 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            videoPlayerView.scrollBy(snapDistance[0], snapDistance[1]);
        }
    }

    private void onCloseClicked(View v) {
        if (videoPlayerView != null) {
            // Releases playback before finishing so the player is not left running while the exit
            // animation plays.
            videoPlayerView.releasePlayer();
        }
        // Always reports RESULT_OK to the caller, whether or not anything was bought.
        setResult(Activity.RESULT_OK);
        finishWithAd();
    }

    private void onUiVisibilityChanged(int visibility) {
        // Called when the system UI visibility changes
        ScrollView rootLayout = findViewById(R.id.scrollView);
        // Forces the scroll view to redraw after the system bars change visibility.
        rootLayout.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume; setting it again replaces the earlier listener.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(v -> onUiVisibilityChanged(v));

        // Resets the title from premium state each time the screen returns; billing callbacks may
        // later replace it with the configured title.
        if (((VideoCropApplication) getApplication()).isPremium()) {
            titleView.setText(getResources().getString(R.string.purchase_title_premium));
        } else {
            titleView.setText(R.string.purchase_title_free);
            Log.d("TAG", "onResume: " + titleView.getText().toString());
        }
    }

    private void loadSavedSubtitle() {
        AppPreferences prefs = new AppPreferences(this);
        // An empty saved value leaves the subtitle from the layout in place.
        if (!prefs.getSavedSubtitle().equals("")) {
            subtitleView.setText(prefs.getSavedSubtitle());
        }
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
        // Guarded because onStop only needs the checker to exist; it is created in onCreate.
        if (visibilityObserver != null)
            visibilityObserver.stop();
    }

    private void onConnectionChanged(boolean connected) {
        // The net effect is that this.connected ends up equal to the reported value; a repeated
        // value changes nothing.
        if (this.connected && !connected) {
            this.connected = false;
        } else if (!this.connected && connected) {
            this.connected = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Billing is released first so no callback can reach this activity while its views are
        // being torn down.
        releaseBilling();
        if (videoPlayerView != null) {
            videoPlayerView.releasePlayer();
        }
        //Remove span Reference
        if (linkText != null && termsSpan != null) {
            linkText.removeSpan(termsSpan);
        }
        if (linkText != null && policySpan != null) {
            linkText.removeSpan(policySpan);
        }
        ((VideoCropApplication) getApplicationContext()).setPremiumCallback(null);
        super.onDestroy();
    }

    private void releaseBilling() {
        if (billingHelper != null) {
            // The listener is cleared before disconnecting, and the field is nulled so a second
            // call does nothing.
            billingHelper.setListener(null);
            billingHelper.disconnect();
            billingHelper = null;
        }
    }

    private void setupLinkSpans() {
        linkText = new SpannableString(getResources().getString(R.string.purchase_links_text));

        termsSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                // Uses the cached connected flag; when offline a toast is shown instead of opening
                // the page.
                if (!connected) {
                    Toast.makeText(PurchasedActivity.this, PurchasedActivity.this.getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(PurchasedActivity.this, WebViewActivity.class);
                    // WebViewActivity receives the page address under the "url" extra, read from a
                    // string resource.
                    intent.putExtra("url", PurchasedActivity.this.getResources().getString(R.string.terms_conditions));
                    startActivity(intent);
                }
            }
        };

        policySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                if (!connected) {
                    Toast.makeText(PurchasedActivity.this, PurchasedActivity.this.getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(PurchasedActivity.this, WebViewActivity.class);
                    intent.putExtra("url", PurchasedActivity.this.getResources().getString(R.string.privacy_policy));
                    startActivity(intent);
                }
            }
        };

        // The spans cover fixed character ranges [66, 80) and [43, 62) of the string resource, so
        // the text must be at least 80 characters long and its wording must keep those ranges in
        // place.
        linkText.setSpan(termsSpan, 66, 80, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(policySpan, 43, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.other_links);
        textView.setText(linkText);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadCropData() {
        cropData = ((VideoCropApplication) getApplication()).getAppConfig();
    }

    private void setupBoxTitle() {
        if (cropData == null) return;
        // Walks the config chain data, purchase info, new subscription to its box title; only the
        // cropData null check guards it.
        boxTitleView.setText(cropData.getData().getPurchaseInfo().getNewSubscription().getBoxTitle());
    }

    private void finishWithAd() {
        AppPreferences prefs = new AppPreferences(this);
        boolean isPremium = ((VideoCropApplication) getApplicationContext()).isPremium();
        Log.d("Value", "PurchaseActivity: " + isPremium);
        // Premium users always just finish; free users finish through finishAfterAd only when the
        // application says an ad may be shown.
        if (!isPremium) {
            boolean showAdAllowed = ((VideoCropApplication) getApplicationContext()).shouldShowAd();
            Log.d("TAG", "VCApplicationshowAd: " + showAdAllowed);
            if (showAdAllowed) {
                finishAfterAd();
                // Applies the close animation for this finish; afterwards the application's
                // show-ad flag is cleared and its counter reset.
                overridePendingTransition(R.anim.purchase_close_enter, R.anim.purchase_close_exit);
                ((VideoCropApplication) getApplicationContext()).setShowAd(false);
                ((VideoCropApplication) getApplicationContext()).resetAdCounter();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void finishAfterAd() {
        ((VideoCropApplication) getApplicationContext()).adCounter++;
        finish();
    }

    public void onClickRestorePurchase(View view) {
        BillingManager.getInstance().restorePurchases(this);
    }

    @Override
    public void onPremiumStatusChanged(boolean isPremium, List<PurchaseInfo> purchaseInfo) {
        ((VideoCropApplication) getApplication()).setPremium(isPremium);
        VideoCropData cropInfo = ((VideoCropApplication) getApplication()).getAppConfig();
        // The first offer of the first purchase entry decides the box title: a null offer id hides
        // it, otherwise it shows the configured box title.
        String buttonName = purchaseInfo.get(0).getOffers().get(0).getOfferId();

        if (buttonName == null) {
            boxTitleView.setVisibility(View.GONE);
        } else {
            boxTitleView.setVisibility(View.VISIBLE);
            boxTitleView.setText(cropInfo.getData().getPurchaseInfo().getNewSubscription().getBoxTitle());
        }

        if (((VideoCropApplication) getApplication()).isPremium()) {
            titleView.setText(getResources().getString(R.string.purchase_title_premium));
            actionTextView.setText(getResources().getString(R.string.purchase_action_premium));
        } else {
            // Free users see the configured title text; premium users see the fixed premium
            // string.
            titleView.setText(cropInfo.getData().getPurchaseInfo().getNewSubscription().getTitle().getText());
            actionTextView.setText(getResources().getString(R.string.purchase_action_free));
        }

        // Font sizes arrive from the config as strings and are parsed to floats, e.g. "24" gives
        // 24f.
        titleView.setTextSize(Float.parseFloat(cropInfo.getData().getPurchaseInfo().getNewSubscription().getTitle().getSize()));
        AppPreferences prefs = new AppPreferences(this);
        // Takes the last offer's price, e.g. with 3 offers plansNumArray is 2, so offer index 2
        // supplies the monthly price.
        int plansNumArray = purchaseInfo.get(0).getOffers().size() - 1;
        String monthlyPlan = purchaseInfo.get(0).getOffers().get(plansNumArray).getFormattedPrice();

        if (buttonName == null) {
            this.subtitleView.setText(Html.fromHtml(monthlyPlan + " / " + "Month" + "</b>"));
        } else {
            // With an offer id the subtitle reads "Then <b>price / Month</b>", the price in bold.
            this.subtitleView.setText(Html.fromHtml("Then " + "<b>" + monthlyPlan + " / " + "Month" + "</b>"));
        }
        this.subtitleView.setTextSize(Float.parseFloat(cropInfo.getData().getPurchaseInfo().getNewSubscription().getSubtitle().getSize()));
        // Saves the subscription SKU; onSkuDetailsLoaded reads it back to build the subscription
        // management link.
        prefs.saveSubscription(purchaseInfo.get(0).getSubscriptionSku());

    }

    @Override
    public void onSubscriptionChanged(boolean success, int purchaseType, SkuInfo skuInfo) {
        ((VideoCropApplication) getApplication()).setPremium(success);
        Log.d("TAG", "onBillingFinish: " + success);
        // Set before the possible finish() below so the custom transition applies.
        overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit);
        VideoCropApplication vcApplication = ((VideoCropApplication) getApplicationContext());
        if (vcApplication.getPremiumCallback() != null) {
            // Tells any other screen that registered a premium callback on the application about
            // the outcome.
            vcApplication.getPremiumCallback().onPremiumChanged(success);
        }

        if (success) {
            // On success purchases are synced with Qonversion and the screen closes without the ad
            // path used by the close button.
            Qonversion.getSharedInstance().syncPurchases();
            titleView.setText(getResources().getString(R.string.purchase_title_premium));
            finish();
        } else {
            titleView.setText(cropData.getData().getPurchaseInfo().getNewSubscription().getTitle().getText());
        }
    }

    @Override
    public void onSkuDetailsLoaded(List skuDetails) {
        VideoCropApplication vcApplication = ((VideoCropApplication) getApplication());
        // Premium users, or any loaded details, are sent to the store's subscription page using
        // the saved SKU and this package name.
        if (vcApplication.isPremium() || skuDetails.size() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + new AppPreferences(this).getSubscription() + "&package=" + getPackageName())));
        } else {
            // With nothing to restore, the toast distinguishes being offline from having no
            // purchases, using the cached connected flag.
            if (!connected) {
                Toast.makeText(this, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.restore_nothing_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back presses through the close button so both release the player and take the
        // same ad and result path.
        closeButton.performClick();
    }
}
