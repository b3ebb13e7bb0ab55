/*
 * Opens the web screen with the privacy-policy address and checks that the web view loaded it. It
 * then feeds the screen's web view client a request for the contact form page and expects the
 * request to be handled by starting a mail intent. feedbackNotJustSent is package-visible and is
 * also called by the settings test, because the feedback stamp is static.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galdafen.cropvideos.R;

import app.media5.FeedbackHelper;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTheLinkedPageAndTurnsTheContactLinkIntoAFeedbackMail() throws Exception {
        String page = RuntimeEnvironment.getApplication().getString(R.string.privacy_policy);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", page)).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        feedbackNotJustSent();
        String contact = activity.getString(R.string.google_sites_url) + "/form";
        // The client is taken from the shadow and called directly, as following the link would;
        // true means the web view does not load the page itself.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(contact));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(handled);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The first EXTRA_EMAIL entry must be the support address.
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** FeedbackHelper drops a mail within 1 s of the last one; its stamp outlives a test. */
    static void feedbackNotJustSent() throws Exception {
        // Zeroes the static stamp by reflection, then sleeps 1 s on the shadowed clock so the next
        // mail falls outside the 1 s window.
        Field last = FeedbackHelper.class.getDeclaredField("lastSendTime");
        last.setAccessible(true);
        last.set(null, 0L);
        SystemClock.sleep(1000);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture and no headers; only the url varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
