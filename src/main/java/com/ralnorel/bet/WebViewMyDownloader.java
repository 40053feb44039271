/*
 * WebView subclass that only forwards each standard constructor, adding no behavior of its own.
 */
package com.ralnorel.bet;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewMyDownloader extends WebView {

    public WebViewMyDownloader(Context context){
        super(context);
    }

    public WebViewMyDownloader(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * The style-attribute constructor lets layouts and themes apply a default style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebViewMyDownloader(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebViewMyDownloader(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

}
