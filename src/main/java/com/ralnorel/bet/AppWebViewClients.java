/*
 * Keeps every link followed in a WebView inside that same view: the URL is loaded there and true
 * marks it handled.
 */
package com.ralnorel.bet;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClients extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
