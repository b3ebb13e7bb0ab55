/*
 * Shows ads after a delay by posting a callback to a Handler, and skips the work for users whose
 * application reports premium status. Each public scheduler checks premium before posting, and the
 * posted task checks again when it runs. The fade-in path shows an ad into the given view with
 * code 0, then attaches a one-second alpha fade to that view. The interstitial path shows code 3
 * with no view, and only when that ad reports loaded.
 */
package app.media5;

import ads.AdDispatcher;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.galdafen.cropvideos.VideoCropApplication;

/**
 * Schedules ad display for users who have not purchased.
 */
public abstract class AdDisplayHelper {

    /**
     * Shows an ad after the given delay, then fades the target view in.
     */
    public static void scheduleFadeIn(final Context context, int delayMs, View viewToFadeIn) {
        if (((VideoCropApplication) context.getApplicationContext()).isPremium()) return;
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, such as the main thread. The lambda holds the context and view until it
        // runs.
        new Handler().postDelayed(() -> showAdThenFadeIn(context, viewToFadeIn), delayMs);
    }

    private static void showAdThenFadeIn(Context context, View viewToFadeIn) {
        try {
            if (!((VideoCropApplication) context.getApplicationContext()).isPremium())
                AdDispatcher.getInstance(context).show(context, viewToFadeIn, 0, null);

            // The fade is built outside the premium check, so the view is faded in even when no ad
            // was shown.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            // The view fades from transparent to opaque over 1000 ms, and the accelerate
            // interpolator makes it start slowly.
            animation.setDuration(1000L);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation);
            viewToFadeIn.setAnimation(animationSet);
        } catch (Exception e) {
            // Any exception from the ad call or the animation setup hides the view and frees its
            // layout space.
            viewToFadeIn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an interstitial ad after the given delay.
     */
    public static void scheduleInterstitialAd(final Context context, int delayMs) {
        if (((VideoCropApplication) context.getApplicationContext()).isPremium()) return;
        new Handler().postDelayed(() -> showInterstitialAd(context), delayMs);
    }

    private static void showInterstitialAd(Context context) {
        try {
            // Shows only if isAdLoaded(3) is true; any exception is swallowed.
            if (AdDispatcher.getInstance(context).isAdLoaded(3)
                    && !((VideoCropApplication) context.getApplicationContext()).isPremium())
                AdDispatcher.getInstance(context).show(context, null, 3, null);
        } catch (Exception ignored) {
        }
    }
}
