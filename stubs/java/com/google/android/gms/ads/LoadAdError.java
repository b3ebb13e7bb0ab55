// Stand-in for Google Mobile Ads (play-services-ads, not served): there is never an ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** What every load of the stand-in answers. */
    public static final LoadAdError NO_AD = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad: ads are a stand-in here");

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
