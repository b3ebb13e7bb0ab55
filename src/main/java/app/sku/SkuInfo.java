package app.sku;

/**
 * The subscription that a purchase flow was about.
 */
public class SkuInfo {

    private final String sku;

    public SkuInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
