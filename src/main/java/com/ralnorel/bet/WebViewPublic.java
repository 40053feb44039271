package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The WebView that Web's layout (R.id.content) holds: a plain WebView with public constructors.
 */
public class WebViewPublic extends WebViewMyDownloader {

    public WebViewPublic(Context context) {
        super(context);
    }

    public WebViewPublic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
