/*
 * Drives the settings screen under Robolectric. Each test opens a fresh screen after resetting
 * test billing, the click lock and the feedback stamp. It then taps tabs or rows and reads back
 * the result code, the saved preferences or the intent the click started. The tab test builds a
 * second screen to check that the saved choices come back. The offline test waits for the screen's
 * connected flag to drop before it taps a web row.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.flyco.tablayout.SegmentTabLayout;
import com.galdafen.cropvideos.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.billing.TestBilling;
import app.media5.AppPreferences;
import app.media5.SingleClickListener;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void open() throws Exception {
        TestBilling.reset();
        SingleClickListener.clickLocked = false;
        WebViewActivityTest.feedbackNotJustSent();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tabChoicesAreSavedOnBackAndShownNextTime() {
        SegmentTabLayout first = activity.findViewById(R.id.first_tab);
        SegmentTabLayout second = activity.findViewById(R.id.second_tab);
        assertEquals(0, first.getCurrentTab());
        // Tapping tab 1 of the first bar and tab 2 of the second already sets RESULT_OK, before
        // back is pressed.
        tap(first, 1);
        tap(second, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The first bar's tab 1 is stored as the sort order and read back here under its stored
        // label.
        assertEquals("Oldest First", new AppPreferences(activity).getSortOrder());

        // A second screen built from the same preferences must select the same tabs again. It is
        // closed by hand because @After closes only the first.
        ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(1, ((SegmentTabLayout) again.get().findViewById(R.id.first_tab)).getCurrentTab());
        assertEquals(2, ((SegmentTabLayout) again.get().findViewById(R.id.second_tab)).getCurrentTab());
        again.pause().stop().destroy();
    }

    @Test
    public void backWithoutAChoiceKeepsTheSavedTabsAndResult() {
        // The preference is written directly, so no tab was tapped. Back then leaves
        // RESULT_CANCELED and must not overwrite the stored sort order.
        new AppPreferences(activity).saveFirstTab("Oldest First");
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Oldest First", new AppPreferences(activity).getSortOrder());
    }

    @Test
    public void rowsOpenTheirScreens() {
        // Each clickRow returns only the next started intent, so the rows are clicked one at a
        // time and each intent is checked before the next click.
        assertEquals(TutorialActivity.class.getName(), clickRow(R.id.tutorial_view).getComponent().getClassName());
        Intent rate = clickRow(R.id.rateus_view);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row opens a store page whose link ends with this app's own package id.
        assertTrue(rate.getData().toString().endsWith("details?id=" + activity.getPackageName()));
        assertEquals(Intent.ACTION_SENDTO, clickRow(R.id.customer_support).getAction());
        assertEquals(PurchasedActivity.class.getName(), clickRow(R.id.external_path).getComponent().getClassName());
        assertEquals(PurchasedActivity.class.getName(), clickRow(R.id.purchase_feature).getComponent().getClassName());
        // Both policy rows pass their page address in the url extra.
        assertEquals(activity.getString(R.string.terms_conditions), clickRow(R.id.termsOfUse).getStringExtra("url"));
        assertEquals(activity.getString(R.string.privacy_policy), clickRow(R.id.pravicyPolicy).getStringExtra("url"));
    }

    @Test
    public void webRowsToastWhileOffline() throws InterruptedException {
        // Polls for up to 10 s, sleeping 100 ms and idling the main looper each round, until
        // connected turns false. If it never does, the assertions below run anyway and fail.
        long end = System.currentTimeMillis() + 10000;
        while (activity.connected && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        clickRow(R.id.termsOfUse);
        // Offline, the row shows the check-internet toast and starts no screen.
        assertEquals(activity.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Treats the tab views as children of the layout's first child, so position indexes that inner
     * group, and clicking a tab view selects that tab.
     */
    private void tap(SegmentTabLayout tabs, int position) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
    }

    private Intent clickRow(int id) {
        // Clicks a row and idles 400 ms so delayed handlers run. Returns the next intent the
        // screen started, or null if none.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getNextStartedActivity();
    }
}
