package ads;

/**
 * What an ad format tells its caller. Every method has an empty default, so a caller overrides
 * only the events it needs.
 */
public interface AdCallback {

    default void onAdLoaded() {
    }

    default void onAdShown() {
    }

    default void onAdFailedToShow() {
    }

    default void onAdClosed() {
    }

    default void onRewardEarned() {
    }

    /** No ad was shown (a premium user, or no ad loaded). */
    default void onAdFinished() {
    }
}
