/*
 * Builds typed errors for the ad adapter, each tagged with an AdErrorCode. The static factories
 * format a message and pass identifying values as arguments, mostly the placement id, then a query
 * id or ad unit id, then the message itself. Every error is built through ScarAdError's
 * constructor, and getDomain returns one fixed domain string for every instance.
 */
package com.unity3d.scar.adapter.common;

import ads.AdInfo;

/**
 * Error raised by the GMA adapter, carrying an {@link AdErrorCode} and its arguments.
 */
public class AdError2 extends ScarAdError {
    /**
     * Constructs an AdError object.
     *
     * @param errorCode The error code.
     * @param message   The human-readable error message.
     * @param args      The values describing the error.
     */
    public AdError2(AdErrorCode errorCode, String message, Object... args) {
        super(errorCode, message, args);
    }

    /**
     * Leaves the message null, so only the code and the arguments describe the error.
     */
    public AdError2(AdErrorCode errorCode, Object... args) {
        super(errorCode, null, args);
    }

    public static AdError2 notLoadedError(AdInfo adInfo) {
        // adInfo must be non-null; its placement id appears both in the text and as the first
        // argument.
        String message = String.format("Cannot show ad that is not loaded for placement %s", adInfo.getPlacementId());

        return new AdError2(AdErrorCode.AD_NOT_LOADED_ERROR,
                message,
                adInfo.getPlacementId(),
                adInfo.getQueryId(),
                message
        );
    }

    /**
     * Carries no arguments beyond the message.
     */
    public static AdError2 unsupportedError(String message) {
        return new AdError2(AdErrorCode.SCAR_UNSUPPORTED, message);
    }

    public static AdError2 internalLoadError(AdInfo adInfo, String message) {
        return new AdError2(AdErrorCode.INTERNAL_LOAD_ERROR,
                message,
                adInfo.getPlacementId(),
                adInfo.getQueryId(),
                message
        );
    }

    public static AdError2 internalShowError(AdInfo adInfo, String message) {
        return new AdError2(AdErrorCode.INTERNAL_SHOW_ERROR,
                message,
                adInfo.getPlacementId(),
                adInfo.getQueryId(),
                message
        );
    }

    /**
     * No placement or query id applies to a signals failure, so the message is the only argument.
     */
    public static AdError2 internalSignalsError(String message) {
        return new AdError2(AdErrorCode.INTERNAL_SIGNALS_ERROR,
                message,
                message);
    }

    /**
     * The second argument here is an ad unit id rather than a query id.
     */
    public static AdError2 noAdError(String placementId, String adUnitId, String message) {
        return new AdError2(AdErrorCode.NO_AD_ERROR,
                message,
                placementId,
                adUnitId,
                message);
    }

    public static AdError2 missingQueryInfoError(AdInfo adRequest) {
        String message = String.format("Missing queryInfoMetadata for ad %s", adRequest.getPlacementId());

        return new AdError2(AdErrorCode.QUERY_NOT_FOUND_ERROR,
                message,
                adRequest.getPlacementId(),
                adRequest.getQueryId(),
                message);
    }

    /**
     * Returns the error domain.
     */
    @Override
    public String getDomain() {
        return "GMA";
    }
}
