package helpers;

import app.billing.BillingManager;

/**
 * Work that the app's start does once its first screen is up.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /** Connects to the store and asks for the subscription's offers (the screen has attached). */
    public static void init(android.app.Activity activity) {
        BillingManager.getInstance().querySubscriptions(false);
    }
}
