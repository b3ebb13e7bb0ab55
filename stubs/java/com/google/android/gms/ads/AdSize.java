// Stand-in for Google Mobile Ads (play-services-ads, not served): there is never an ad.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
