package app.purchase;

import java.util.List;

import app.sku.PurchaseInfo;
import app.sku.SkuInfo;

/**
 * What BillingManager tells the screens that listen to it.
 */
public interface PurchaseListener {

    /** The subscriptions the account bought before (restorePurchases). */
    void onSkuDetailsLoaded(List<PurchaseInfo> purchases);

    /** The premium state and the offers of the subscription, once they are known. */
    void onPremiumStatusChanged(boolean premium, List<PurchaseInfo> offers);

    /** The result of a purchase flow. */
    void onSubscriptionChanged(boolean success, int purchaseType, SkuInfo skuInfo);
}
