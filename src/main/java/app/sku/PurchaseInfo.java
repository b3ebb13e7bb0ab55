package app.sku;

import java.util.List;

/**
 * A subscription as the store offers it: its SKU and its offers.
 */
public class PurchaseInfo {

    private final String subscriptionSku;
    private final List<Offer> offers;

    public PurchaseInfo(String subscriptionSku, List<Offer> offers) {
        this.subscriptionSku = subscriptionSku;
        this.offers = offers;
    }

    public String getSubscriptionSku() {
        return subscriptionSku;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    /** One offer: its id (null for the base plan, set for a free trial) and its price text. */
    public static class Offer {
        private final String offerId;
        private final String formattedPrice;

        public Offer(String offerId, String formattedPrice) {
            this.offerId = offerId;
            this.formattedPrice = formattedPrice;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
