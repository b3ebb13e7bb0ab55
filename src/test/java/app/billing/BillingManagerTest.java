/*
 * Checks what BillingManager reports to its listeners, first with no store connection and then
 * with a purchase injected through TestBilling. Each test resets the singleton by reflection, so
 * no listener or state from an earlier test remains, and then registers one listener that turns
 * each callback into a line in heard.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.purchase.PurchaseListener;
import app.sku.PurchaseInfo;
import app.sku.SkuInfo;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance first means getInstance below builds a new manager, so its
        // listener list holds only this test's listener.
        TestBilling.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance().addListener(new PurchaseListener() {
            @Override
            public void onSkuDetailsLoaded(List<PurchaseInfo> purchases) {
                heard.add("restored " + purchases.size());
            }

            @Override
            public void onPremiumStatusChanged(boolean premium, List<PurchaseInfo> offers) {
                heard.add("premium " + premium);
            }

            @Override
            public void onSubscriptionChanged(boolean success, int purchaseType, SkuInfo skuInfo) {
                heard.add("bought " + success + " " + skuInfo.getSku());
            }
        });
    }

    @Test
    public void withoutTheStoreNothingIsBoughtOrRestored() {
        BillingManager.getInstance().attach(activity);
        BillingManager.getInstance().querySubscriptions(false);
        BillingManager.getInstance().launchPurchase(activity, 0);
        BillingManager.getInstance().restorePurchases(activity);
        // Idling the main looper delivers results posted there. Only the failed purchase and an
        // empty restore are heard, and no premium change is reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bought false bcl_android_crop_video_003", "restored 0"), heard);
    }

    @Test
    public void onlyAPurchaseTheStoreReportsSucceeds() throws Exception {
        BillingManager.getInstance().attach(activity);
        // The purchase goes straight into the listener the manager gave its client, so this
        // success comes only from the store's update path.
        TestBilling.storeReportsPurchase();
        assertEquals(List.of("bought true bcl_android_crop_video_003"), heard);
    }
}
