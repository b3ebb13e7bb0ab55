/*
 * Loads and shows one rewarded ad at a time. This object serves as its own load callback and
 * reward listener, so the single instance holds both the ad and the app's callback. load hands
 * this object to RewardedAd.load. onAdLoaded stores the ad and attaches a content callback that
 * clears it on dismissal or on failure to show. show records the caller's AdCallback before
 * showing, and that stored callback later receives the close, failure and reward events.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;


public class RewardedAdManager extends RewardedAdLoadCallback implements AdProvider, OnUserEarnedRewardListener {

    private static volatile RewardedAdManager instance;
    private RewardedAd rewardedAd;
    /**
     * Replaced on each show call; the dismissal, show-failure and reward handlers all read the
     * latest value when they fire.
     */
    private AdCallback callback;

    private RewardedAdManager() {

    }

    public static RewardedAdManager getInstance() {
        if (instance == null) {
            synchronized (RewardedAdManager.class) {
                if (instance == null) {
                    instance = new RewardedAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void load(Context context, View viewContainer, AdCallback callback) {
        RewardedAd.load(context, "", new AdManagerAdRequest.Builder().build(), this);
    }

    @Override
    public void show(Context context, View viewContainer, AdCallback callback) {
        // Stored even when no ad is loaded, in which case nothing is shown and no event follows;
        // the context must be an Activity.
        this.callback = callback;
        if (rewardedAd != null) {
            rewardedAd.show((Activity) context, this);
        }
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
        // The anonymous callback reads the callback field when an event fires, not when it is
        // attached, so it follows later show calls.
        this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // Clearing before notifying means a callback that checks isAdLoaded sees false; no
                // reload is started here, so a new ad needs another load call.
                RewardedAdManager.this.rewardedAd = null;
                if (callback != null) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                RewardedAdManager.this.rewardedAd = null;
                if (callback != null) {
                    callback.onAdFailedToShow();
                }
            }
        });
    }

    @Override
    public boolean isAdLoaded() {
        // rewardedAd is cleared on load failure, on dismissal and on failure to show, so this is
        // false once the ad has been used.
        return rewardedAd != null;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        // Also drops any ad loaded earlier, so a failed reload leaves nothing to show.
        rewardedAd = null;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        Log.d("TAG", "The user earned the reward.");
        Log.d("TAG", rewardItem.getAmount() + " " +  rewardItem.getType());
        // The reward is reported separately from closing, and only to a callback that show has
        // set.
        if(callback != null) {
            callback.onRewardEarned();
        }
    }
}
