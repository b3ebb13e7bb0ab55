// Stand-in for the Qonversion SDK (not served): there is no Qonversion service to sync with.
package com.qonversion.android.sdk;

public final class Qonversion {
    private static final Qonversion sharedInstance = new Qonversion();

    private Qonversion() {
    }

    public static Qonversion getSharedInstance() {
        return sharedInstance;
    }

    /** Would send the store's purchases to Qonversion; the stand-in has nowhere to send them. */
    public void syncPurchases() {
    }
}
