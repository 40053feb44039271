/*
 * A WebView that grows its own layout height to fit the page it shows. Setup turns on JavaScript,
 * storage and caching, and adds the app's agent to the user agent. It then installs a client that
 * asks the page for document.body.offsetHeight on every resource load and again 1, 2 and 5 seconds
 * after the page finishes. Each reply is raised to at least 250, multiplied by the screen density
 * and applied only if it is taller than the current layout height, so the view never shrinks. Page
 * script can also call the same resize method under the name WebViewWrapHeight.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ScoreCenterWrapHeight extends WebView {
    public ScoreCenterWrapHeight(Context context) {
        super(context);
        setupWebView();
    }

    public ScoreCenterWrapHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public ScoreCenterWrapHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    /**
     * All three constructors call this, so each instance gets the same settings and client however
     * it is built or inflated.
     */
    private void setupWebView() {
        final WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), RalnoRelAPI.getUserAgent(getContext())));

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The later checks catch content that keeps growing after the load event; since a
                // resize only ever enlarges the view, repeated checks can only raise the height.
                postDelayed(() -> {
                    getContentHeightFromWebView();
                }, 1000);
                postDelayed(() -> {
                    getContentHeightFromWebView();
                }, 2000);
                postDelayed(() -> {
                    getContentHeightFromWebView();
                }, 5000);

                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                getContentHeightFromWebView();
                super.onLoadResource(view, url);
            }
        });

        // Exposes this object to page JavaScript, so a page can call
        // WebViewWrapHeight.resizeHeight(n) itself.
        addJavascriptInterface(this, "WebViewWrapHeight");
    }

    public void getContentHeightFromWebView() {
        // evaluateJavascript exists only from KitKat on; on older versions nothing is measured
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d("Height webview",s);
                    try {
                        // A reply that is not a plain integer makes parseInt throw; the exception
                        // is only printed and no resize happens.
                        int height = Integer.parseInt(s);
                        // Example: a reply of 180 is raised to 250 before scaling.
                        if(height < 250){
                            height = 250;
                        }
                        resizeHeight(height);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void resizeHeight(final float height) {
        // resize only when height increase
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Example: 600 at density 2.0 gives 1200 px.
                int newHeight = (int) (height * getResources().getDisplayMetrics().density);
                // MATCH_PARENT and WRAP_CONTENT are negative, so the first positive height always
                // replaces them with a fixed size.
                if (newHeight > params.height) {
                    params.height = newHeight;

                    setLayoutParams(params);
                    requestLayout();
                }
            }
        });
    }
}
