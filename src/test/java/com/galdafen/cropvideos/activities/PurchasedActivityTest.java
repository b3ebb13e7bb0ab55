/*
 * Checks PurchasedActivity against the TestBilling store, which is reset before each test. Each
 * test opens the screen with isFirstLaunch false, then presses views by id and lets the main
 * looper run 400 ms of simulated time, so posted work and toasts land before the assertions.
 * Offers and SKU details are pushed straight into the activity's callbacks. The links test points
 * the connectivity.probe system property at a local listening socket so the activity's connected
 * flag can turn true.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.billing.TestBilling;
import app.media5.SingleClickListener;
import app.sku.PurchaseInfo;

@RunWith(RobolectricTestRunner.class)
public class PurchasedActivityTest {

    private ActivityController<PurchasedActivity> controller;
    private PurchasedActivity activity;

    @Before
    public void open() throws Exception {
        TestBilling.reset();
        SingleClickListener.clickLocked = false;
        Context app = RuntimeEnvironment.getApplication();
        // as PurchaseGate.openPurchaseScreen opens it
        controller = Robolectric.buildActivity(PurchasedActivity.class,
                new Intent(app, PurchasedActivity.class).putExtra("isFirstLaunch", false)).setup();
        activity = controller.get();
        // Runs 400 ms of the looper so work the screen posts while opening has finished before any
        // test reads it.
        settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void titlesComeFromTheConfigAndTheOffers() {
        // Before any offers arrive, the titles are "Free trial" and the purchase_title_free
        // string.
        assertEquals("Free trial", text(R.id.boxTitle));
        assertEquals(activity.getString(R.string.purchase_title_free), text(R.id.textView3));
        // Two offers for sub_sku; the one with no period supplies the $2.99 shown as "Then $2.99 /
        // Month".
        activity.onPremiumStatusChanged(false, List.of(new PurchaseInfo("sub_sku", List.of(
                new PurchaseInfo.Offer("P3D", "$1.00"), new PurchaseInfo.Offer(null, "$2.99")))));
        assertEquals("Unlock all features", text(R.id.textView3));
        assertEquals("Then $2.99 / Month", text(R.id.textView4));
        assertEquals(activity.getString(R.string.purchase_action_free), text(R.id.action_textview));

        // SKU details with no offers start an activity whose data URI holds a subscriptions path
        // for sub_sku.
        activity.onSkuDetailsLoaded(List.of(new PurchaseInfo("sub_sku", List.of())));
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertTrue(manage.getData().toString().contains("subscriptions?sku=sub_sku&package="));
    }

    @Test
    public void restoreStaysUnpaidAndToastsOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back for the online half of the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, a restore only toasts check_internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.restoreBtn);
        assertEquals(activity.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(R.id.restoreBtn);
        // Online, the restore still leaves the app unpremium, the screen open and the offer title
        // unchanged.
        assertFalse(((VideoCropApplication) activity.getApplication()).isPremium());
        assertFalse(activity.isFinishing());
        assertEquals("Unlock all features", text(R.id.textView3));
    }

    @Test
    public void restorePurchasesAsksTheStoreAndFindsNothing() {
        click(R.id.restorePurchase);
        assertEquals(activity.getString(R.string.restore_nothing_found), ShadowToast.getTextOfLatestToast());
        assertFalse(((VideoCropApplication) activity.getApplication()).isPremium());
    }

    @Test
    public void theLinksOpenTermsAndPolicyOnline() throws Exception {
        TextView links = activity.findViewById(R.id.other_links);
        Spanned text = (Spanned) links.getText();
        // Port 0 takes any free port, with a backlog of 50 on the loopback address;
        // try-with-resources closes the socket afterwards.
        try (ServerSocket local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("connectivity.probe", "127.0.0.1:" + local.getLocalPort());
            // Polls every 100 ms for up to 10 seconds until the activity's connected flag is true.
            long end = System.currentTimeMillis() + 10000;
            do {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            } while (!activity.connected && System.currentTimeMillis() < end);
            // Spans are found by character range in the links text; clicking each must start an
            // activity whose "url" extra is the expected string.
            text.getSpans(66, 80, ClickableSpan.class)[0].onClick(links);
            assertEquals(activity.getString(R.string.terms_conditions), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
            text.getSpans(43, 62, ClickableSpan.class)[0].onClick(links);
            assertEquals(activity.getString(R.string.privacy_policy), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        } finally {
            // The probe is set to the loopback address on port 9 whatever the outcome, so later
            // code in this JVM never sees this closed socket's port.
            System.setProperty("connectivity.probe", "127.0.0.1:9");
        }
    }

    @Test
    public void closeReturnsOkAndFinishes() {
        click(R.id.cancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPurchaseTheStoreReportsClosesTheScreen() throws Exception {
        // Once the store reports a purchase, the application turns premium and the screen
        // finishes.
        TestBilling.storeReportsPurchase();
        assertTrue(((VideoCropApplication) activity.getApplication()).isPremium());
        assertTrue(activity.isFinishing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Runs 400 ms of the main looper's simulated clock.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
