/*
 * Places a standard banner at the bottom of a LinearLayout supplied by the caller and requests an
 * ad for it. The whole setup and the request happen in show. The container's visibility then
 * follows the listener's loaded, failed and closed events.
 */
package ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;


public class BannerAd implements AdProvider {

    /**
     * Replaced on every show call, so only the most recently created banner is referenced here.
     */
    private AdView adsView;

    @Override
    public void load(Context context, View viewContainer, AdCallback callback) {

    }

    @Override
    public void show(Context context, View viewContainer, AdCallback callback) {
        // The container must be a LinearLayout or this cast throws ClassCastException; each call
        // adds another AdView without removing earlier ones.
        LinearLayout adLayout = (LinearLayout) viewContainer;
        adLayout.setOrientation(LinearLayout.VERTICAL);
        adLayout.setGravity(Gravity.BOTTOM);
        adsView = new AdView(context);
        adsView.setAdSize(AdSize.BANNER);
        adsView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adLayout.addView(adsView);
        // The listener is attached before loadAd, so no load result can arrive without a listener
        // to handle it.
        bindVisibility(viewContainer);
        AdRequest adRequest = new AdRequest.Builder().build();
        adsView.loadAd(adRequest);
    }

    /**
     * A closed or failed banner sets the whole container to GONE, so it takes no layout space, and
     * a successful load makes it VISIBLE again.
     */
    private void bindVisibility(View adLayout) {
        adsView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean isAdLoaded() {
        return false;
    }
}
