/*
 * WebView that resizes its own height to fit its page. Every constructor runs setupWebView, which
 * applies the settings and registers this view under the name "WebViewWrapHeight" as a script
 * bridge. After each page finishes, injected script measures the page and calls resizeHeight,
 * which sets the layout height on the main thread.
 */
package com.ralnorel.bet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewWrapHeight extends WebView {
    public WebViewWrapHeight(Context context) {
        super(context);

        setupWebView();
    }

    public WebViewWrapHeight(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupWebView();
    }

    public WebViewWrapHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {

        WebSettings webSettings = getSettings();

        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setUserAgentString(String.format("%s %s", webSettings.getUserAgentString(), RalnoRelAPI.getUserAgent(getContext())));

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Measures the offset of the element with id document_end when the page has one,
                // otherwise the body's height, in CSS pixels.
                loadUrl("javascript:WebViewWrapHeight.resizeHeight(document.getElementById('document_end') ? document.getElementById('document_end').offsetTop : document.body.getBoundingClientRect().height)");
                super.onPageFinished(view, url);

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });

        // The bridge name must match the one the injected script calls.
        addJavascriptInterface(WebViewWrapHeight.this, "WebViewWrapHeight");
    }


    @JavascriptInterface
    public void resizeHeight(final float height) {
        // Bridge calls arrive on a background thread, and layout changes must run on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Converts CSS pixels to device pixels: a height of 300 at density 2.0 becomes 600
                // px. getLayoutParams is null before the view has a parent.
                params.height = (int) (height * getResources().getDisplayMetrics().density);


                WebViewWrapHeight.this.setLayoutParams(params);
                requestLayout();
            }
        });
    }
}
