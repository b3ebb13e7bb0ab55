package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Test-only access to the billing singleton: a fresh one per test, and a purchase that the store
 * reports as bought (the app itself can never make one succeed).
 */
public final class TestBilling {

    private TestBilling() {
    }

    public static void reset() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Delivers a purchased subscription to the listener BillingManager gave its client. */
    public static void storeReportsPurchase() throws Exception {
        Field field = BillingManager.class.getDeclaredField("listener");
        field.setAccessible(true);
        Purchase purchase = new Purchase("{\"productId\":\"bcl_android_crop_video_003\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"test-token\",\"acknowledged\":true}", "test-signature");
        ((PurchasesUpdatedListener) field.get(BillingManager.getInstance())).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
    }
}
