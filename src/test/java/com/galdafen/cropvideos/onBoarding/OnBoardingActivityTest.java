package com.galdafen.cropvideos.onBoarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.PickerActivity;
import com.galdafen.cropvideos.activities.WebViewActivity;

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
import app.media5.AppPreferences;
import app.media5.SingleClickListener;
import app.sku.PurchaseInfo;
import component.DataViewModel;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    private ActivityController<OnBoardingActivity> controller;
    private OnBoardingActivity activity;
    private ViewPager2 pager;

    @Before
    public void firstRun() throws Exception {
        TestBilling.reset();
        // clickLocked is static, so it is reset to leave no lock from an earlier test's clicks.
        SingleClickListener.clickLocked = false;
        Context app = RuntimeEnvironment.getApplication();
        // as the splash starts it on the first run
        controller = Robolectric.buildActivity(OnBoardingActivity.class, new Intent(app, OnBoardingActivity.class)).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.view_pager);
        settle();
    }

    @After
    public void offline() {
        controller.pause().stop().destroy();
        System.setProperty("connectivity.probe", "127.0.0.1:9");
    }

    @Test
    public void nextPagesThroughTheIntroAndTheDotsFollow() {
        // Four pages, so page 3 is the last one and holds the paywall the later tests reach.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.step1_dot).isEnabled());
        click(R.id.next_button);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.step2_dot).isEnabled());
        assertFalse(activity.findViewById(R.id.step1_dot).isEnabled());
        click(R.id.next_button);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aPageWhoseViewIsNotMadeYetIgnoresPrepare() {
        // The test passes as long as prepare() on a fragment with no view yet returns without
        // throwing.
        OnBoardingVideoFragment.Companion.newInstance(true).prepare();
    }

    @Test
    public void consentPageMovesOnOnlyOnceChecked() {
        toPage(2);
        ImageView checkbox = activity.findViewById(R.id.iv_checkBox);
        // The checkbox starts as ic_ready_disabled, and Next leaves the pager on page 2 until it
        // is tapped.
        assertEquals(R.drawable.ic_ready_disabled, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
        click(R.id.next_button);
        assertEquals(2, pager.getCurrentItem());

        click(R.id.iv_checkBox);
        assertEquals(R.drawable.ic_ready, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
        click(R.id.next_button);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void linksOpenTheWebPageOnlineAndToastOffline() throws Exception {
        // Waits until subscribedLiveData reports offline, so the first link click takes the toast
        // branch and starts nothing.
        awaitOnline(false);
        click(R.id.privacy_policy);
        assertEquals(activity.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Port 0 lets the system pick a free loopback port; the socket stays open through the
        // click so a connection to it succeeds.
        try (ServerSocket local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("connectivity.probe", "127.0.0.1:" + local.getLocalPort());
            awaitOnline(true);
            click(R.id.terms_conditions);
        }
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getString(R.string.terms_conditions), page.getStringExtra("url"));
    }

    @Test
    public void paywallShowsTheOfferAndSubscribeStaysUnpaid() {
        toPage(3);
        // The first offer has the period P3D, three days, and the second has none; together they
        // yield the free-trial line followed by the monthly price.
        activity.onPremiumStatusChanged(false, List.of(new PurchaseInfo("sku", List.of(
                new PurchaseInfo.Offer("P3D", "$2.99"), new PurchaseInfo.Offer(null, "$2.99")))));
        settle();
        TextView info = activity.findViewById(R.id.subscription_info);
        assertTrue(info.getText().toString().startsWith("Try 3 days for free\nthen $2.99 per month"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the subscribe button toasts check_internet, so this button goes
        // by the connectivity manager rather than the probe the links use.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.go_to_settings);
        assertEquals(activity.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(R.id.go_to_settings);
        // With the network back the click goes through, yet the user stays unpaid and the purchase
        // status stays hidden.
        assertFalse(((VideoCropApplication) activity.getApplication()).isPremium());
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_status).getVisibility());
    }

    @Test
    public void aPurchaseTheStoreReportsShowsPurchased() throws Exception {
        toPage(3);
        // The store's report alone marks the application premium and shows Purchased, with no
        // click.
        TestBilling.storeReportsPurchase();
        TextView status = activity.findViewById(R.id.purchase_status);
        assertTrue(((VideoCropApplication) activity.getApplication()).isPremium());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Purchased", status.getText().toString());
    }

    @Test
    public void skipGoesToThePickerAndOnboardingIsNotShownAgain() {
        toPage(3);
        click(R.id.skip);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new AppPreferences(activity).isOnboardingComplete());
    }

    private void toPage(int page) {
        // Pages past 2 need consent, so the checked flag is set first; without it the loop would
        // keep clicking Next on page 2 and never end.
        if (page > 2) new ViewModelProvider(activity).get(DataViewModel.class).checkedLiveData().setValue(true);
        while (pager.getCurrentItem() < page) click(R.id.next_button);
        assertEquals(page, pager.getCurrentItem());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private void awaitOnline(boolean online) throws InterruptedException {
        DataViewModel model = new ViewModelProvider(activity).get(DataViewModel.class);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s of real time, idling the main looper each turn so
        // posted values reach the LiveData; the assertion after the loop reports a timeout.
        while (!Boolean.valueOf(online).equals(model.subscribedLiveData().getValue()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(online, model.subscribedLiveData().getValue());
    }
}
