package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.purchase.PurchaseListener;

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

    private void handlePurchases(BillingResult billingResult, List purchases) {
        onBillingResult(billingResult);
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

    private void checkPurchaseResponse(BillingResult billingResult, List purchases) {
        // Any response code other than OK is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.size();
        }
    }

    public interface StateListener {
    }
}
