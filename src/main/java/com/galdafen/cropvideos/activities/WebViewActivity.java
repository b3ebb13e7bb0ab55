/*
 * Shows the page whose address arrives in the launching intent's "url" extra inside a WebView,
 * hiding the progress bar and sliding the page in once loading finishes. Navigations to a URL
 * containing the google_sites_url string resource are stopped and open a feedback email through
 * FeedbackHelper instead; other links load in the same view.
 */
package com.galdafen.cropvideos.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galdafen.cropvideos.R;

import app.media5.FeedbackHelper;

public class WebViewActivity extends AppCompatActivity {

    private void slideInView(WebView webView) {
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
        webView.startAnimation(animation);
    }

    private void setupWebView() {
        String url = getIntent().getStringExtra("url");
        ProgressBar progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.web_view);

        // Text is scaled to 90 percent of its default size, and wide viewport plus overview mode
        // lay pages out at full width, zoomed out to fit the screen.
        webView.getSettings().setTextZoom(90);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // loadUrl only queues the request, so the client attached right after is in place before
        // onPageFinished can fire.
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                slideInView(webView);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own navigation, so a matching link never
                // loads here; the string resource is read again on each request.
                if (request.getUrl().toString().contains(view.getContext().getResources().getString(R.string.google_sites_url))) {
                    handleMatchedUrl();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        setupWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void handleMatchedUrl() {
        FeedbackHelper.sendFeedbackEmail(this);
    }
}
