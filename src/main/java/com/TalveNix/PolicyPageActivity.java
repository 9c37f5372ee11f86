/*
 * Shows a policy page in a WebView, picking the page by device locale, with a loading spinner and
 * an error view beside it. The WebViewClient drives these views: onPageStarted shows only the
 * spinner, the error callbacks set mIsFailure, and onPageFinished shows the page and also the
 * error view when the flag is set. Links tapped inside the page go to other apps instead of
 * loading here, and Back walks the WebView history before closing the activity.
 */
package com.TalveNix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class PolicyPageActivity extends AppCompatActivity {

    private WebView mWebView;
    /**
     * Set by either onReceivedError overload and read in onPageFinished; only onCreate clears it.
     */
    private boolean mIsFailure= false;
    private View mErrorPage;
    private View mLoadingSpinner;

    private WebViewClient mWebViewClient=new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mErrorPage.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(mIsFailure) {
                mErrorPage.setVisibility(View.VISIBLE);
            } else {
                mErrorPage.setVisibility(View.GONE);
            }

            // The WebView is shown whether or not loading failed; on failure the error view is
            // made visible as well.
            mWebView.setVisibility(View.VISIBLE);
            mLoadingSpinner.setVisibility(View.GONE);
        }

        // Android 6.0以上
        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            // Both error overloads set the same flag, which onPageFinished reads. This one also
            // reports images and scripts, which leave the page itself shown.
            if(request.isForMainFrame()) {
                mIsFailure= true;
            }
        }

        // Android 6.0未満
        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            mIsFailure= true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens this link, so the page stays as it is.
            }
            // Returning true stops the WebView from loading the link itself; it was sent out as an
            // ACTION_VIEW intent instead.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_page);

        // Cleared before the first load so a new instance starts with no failure recorded.
        mIsFailure= false;

        mLoadingSpinner= findViewById(R.id.loading_spinner);
        mWebView= findViewById(R.id.webview_main);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mErrorPage= findViewById(R.id.webview_error_page);
        // post runs the load later on the UI thread, after onCreate returns, so the cache settings
        // below are already in place when loading starts.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Locale.JAPAN matches only Japanese language with the Japan region; every other
                // locale, including Japanese with another region, gets the English page.
                if(Locale.JAPAN.equals(Locale.getDefault())) {
                    mWebView.loadUrl("https://app2.example/talvenix/policy/index.html");
                } else {
                    mWebView.loadUrl("https://app2.example/talvenix/policy/index_en.html");
                }
            }
        });
        // LOAD_NO_CACHE makes each visit fetch the page from the network instead of a stored copy.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0f);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow finishes the activity at once, without stepping back through the
        // WebView history.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first returns to earlier pages visited in the WebView, and leaves the activity only
        // when none remain.
        if(mWebView!= null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
