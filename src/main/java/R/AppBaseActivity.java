/*
 * Base activity that registers itself with the billing manager when created and, on any screen
 * except the splash, warns when the developer option that always finishes activities is on.
 * Premium status events are passed to the application object. While that option stays on, all
 * touch input is swallowed.
 */
package R;

import app.billing.BillingManager;

import app.purchase.PurchaseListener;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.Dialogs;
import app.media5.DeveloperSettings;

import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.VideoCropSplashActivity;

import java.util.List;

import app.sku.PurchaseInfo;
import app.sku.SkuInfo;

public abstract class AppBaseActivity extends AppCompatActivity implements PurchaseListener {
    /**
     * Adds this activity as a purchase listener, then attaches it to the billing manager.
     */
    private void registerListeners() {
        BillingManager.getInstance().addListener(this);
        BillingManager.getInstance().attach(this);
    }

    private void onSettingsButtonClick(final Dialog[] dialog, View v) {
        openDevelopmentSettings();
        if (dialog[0] != null) {
            dialog[0].dismiss();
        }
    }

    private void showKeepActivitiesWarning() {
        // A one-element array lets the click lambda reach the dialog, which is only assigned after
        // Dialogs.create returns.
        final Dialog[] dialog = new Dialog[1];
        if (DeveloperSettings.isAlwaysFinishActivities(getApplicationContext())) {
            dialog[0] = Dialogs.create(AppBaseActivity.this,
                    "To avoid app malfunction, please \n disable option [Don't keep activities]",
                    "Modify Settings", null, null, (View v) -> {
                        onSettingsButtonClick(dialog, v);
                    });
            dialog[0].show();
        }
    }

    private void openDevelopmentSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onSkuDetailsLoaded(List _skuDetailsList) {

    }

    @Override
    public void onPremiumStatusChanged(boolean _premiumStatus, List<PurchaseInfo> _premiumPurchaseList) {
        ((VideoCropApplication) getApplication()).setPremium(_premiumStatus);
    }

    @Override
    public void onSubscriptionChanged(boolean _isPremium, int _subscriptionStatus, SkuInfo _skuInfo) {
        // Skips forwarding when the application has no premium callback set.
        if (((VideoCropApplication) getApplicationContext()).getPremiumCallback() == null) return;

        ((VideoCropApplication) getApplicationContext()).getPremiumCallback().onPremiumChanged
                (_isPremium);
    }

    /*
    * It prevents touch events on <application> when DONT KEEP ACTIVITIES is enabled in developer settings.
    * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // ignore touch events if keep activities is turned off in development settings.
        if (DeveloperSettings.isAlwaysFinishActivities(getApplicationContext())) {
            // Returning true marks the event as consumed, so no view in this activity receives it.
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerListeners();

        // The splash activity never shows the warning dialog.
        if (!(this instanceof VideoCropSplashActivity))
            showKeepActivitiesWarning();
    }
}
