package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.purchase.PurchaseListener;
import app.sku.PurchaseInfo;
import app.sku.SkuInfo;

/**
 * Wraps a BillingClient that asks for subscription details of the single SKU held in skus. The
 * app shares one instance (getInstance), which gets its client when the first screen attaches.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static BillingManager instance;

    private static final String SKU_COMPLETE = "bcl_android_crop_video_003";
    private final String className = BillingManager.class.getName();
    private Context context;
    private final PurchasesUpdatedListener listener;
    private final List<PurchaseListener> purchaseListeners = new ArrayList<>();
    private final ArrayList skus = new ArrayList<>(Collections.singletonList(SKU_COMPLETE));
    private Activity activity;
    private BillingClient billingClient;
    /** The subscription as the store last described it; null until a query succeeds. */
    private SkuDetails skuDetails;
    private int purchaseType;

    public BillingManager(Context context, Activity activity) {
        this();
        this.context = context;
        this.activity = activity;
        // Must run after context is assigned, because the client builder reads it.
        setupBillingClient();
    }

    private BillingManager() {
        // Purchase updates from the client come through this lambda, not through this class's own
        // onPurchasesUpdated.
        listener = ((billingResult, purchases) -> {
            handlePurchases(billingResult, purchases);
        });
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    public void addListener(PurchaseListener purchaseListener) {
        purchaseListeners.add(purchaseListener);
    }

    /** Makes activity the one that purchase flows start from; the first call builds the client. */
    public void attach(Activity activity) {
        this.activity = activity;
        if (billingClient == null) {
            context = activity.getApplicationContext();
            setupBillingClient();
        }
    }

    /**
     * The result of a purchase flow: a success needs the store's OK and a purchased (not pending)
     * subscription of our SKU. Such a purchase is acknowledged, or the store refunds it.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        onBillingResult(billingResult);
        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && hasSubscription(purchases);
        if (success && billingClient != null) {
            for (Purchase purchase : purchases) {
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
                    });
                }
            }
        }
        for (PurchaseListener purchaseListener : new ArrayList<>(purchaseListeners)) {
            purchaseListener.onSubscriptionChanged(success, purchaseType, new SkuInfo(SKU_COMPLETE));
        }
    }

    private static boolean hasSubscription(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().contains(SKU_COMPLETE)) {
                return true;
            }
        }
        return false;
    }

    private void onBillingResult(BillingResult billingResult) {
    }

    private void setupBillingClient() {
        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(listener).build();
    }

    public void setListener(StateListener stateListener) {
    }

    /**
     * Drops the activity reference and the client after ending the billing connection.
     */
    public void disconnect() {
        activity = null;
        billingClient.endConnection();
        billingClient = null;
    }

    public void querySubscriptions(final boolean assisted) {

        // Every call opens a new connection, and the SKU query runs only inside the setup-finished
        // callback.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queries the SKUs as subscriptions (SUBS), not as one-time products.
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(skuDetailsParams, (result, purchases) -> {
                    checkPurchaseResponse(result, purchases);
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
    }

    /**
     * With the subscription's details, asks which subscriptions the account holds and tells the
     * listeners the premium state and the offers: a free-trial offer (its id is the trial period)
     * first, then the base plan, both at the subscription's price.
     */
    private void checkPurchaseResponse(BillingResult billingResult, List<SkuDetails> purchases) {
        // Any response code other than OK is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            skuDetails = purchases.get(0);
            List<PurchaseInfo.Offer> offers = new ArrayList<>();
            if (!skuDetails.getFreeTrialPeriod().isEmpty()) {
                offers.add(new PurchaseInfo.Offer(skuDetails.getFreeTrialPeriod(), skuDetails.getPrice()));
            }
            offers.add(new PurchaseInfo.Offer(null, skuDetails.getPrice()));
            List<PurchaseInfo> details = Collections.singletonList(new PurchaseInfo(skuDetails.getSku(), offers));
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, owned) -> {
                boolean premium = result.getResponseCode() == BillingClient.BillingResponseCode.OK && hasSubscription(owned);
                for (PurchaseListener purchaseListener : new ArrayList<>(purchaseListeners)) {
                    purchaseListener.onPremiumStatusChanged(premium, details);
                }
            });
        }
    }

    /**
     * Starts the store's purchase flow for the subscription from activity. Without its details
     * (the store never answered) the listeners hear at once that nothing was bought.
     */
    public void launchPurchase(Activity activity, int purchaseType) {
        attach(activity);
        this.purchaseType = purchaseType;
        if (skuDetails == null) {
            handlePurchases(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), null);
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    /** Tells the listeners (onSkuDetailsLoaded) which subscriptions the account bought before. */
    public void restorePurchases(Activity activity) {
        attach(activity);
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (result, records) -> {
            List<PurchaseInfo> bought = new ArrayList<>();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null) {
                for (PurchaseHistoryRecord record : records) {
                    bought.add(new PurchaseInfo(record.getSkus().get(0), Collections.emptyList()));
                }
            }
            for (PurchaseListener purchaseListener : new ArrayList<>(purchaseListeners)) {
                purchaseListener.onSkuDetailsLoaded(bought);
            }
        });
    }

    public interface StateListener {
    }
}
