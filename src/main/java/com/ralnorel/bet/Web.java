/*
 * Hosts a full-screen WebView that shows either a remote page or an HTML string, both passed as
 * intent extras, and is locked to landscape by updateOrientation unless a subclass overrides it.
 * onCreate sets the orientation, inflates the layout, configures cookies, user agent and WebView
 * settings, installs a client, then hands the launch extras to load. onNewIntent sends new extras
 * through the same load. Every navigation and resource request goes through handle, which can end
 * the activity with a result when the path marks a return to the app.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

public class Web extends Activity {

    /**
     * Extra keys read by load: a non-empty URL_PARAM takes precedence over DATA_PARAM, and
     * BASE_PARAM is only the base address for DATA_PARAM's HTML.
     */
    public static final String URL_PARAM = "URL_PARAM";
    public static final String BASE_PARAM = "BASE_PARAM";
    public static final String DATA_PARAM = "DATA_PARAM";
    public static final String JS_PARAM = "JS_PARAM";
    private static final String LOG_TAG =  Web.class.getSimpleName();


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the new extras rather than the
        // launch ones.
        setIntent(intent);

        Bundle b = intent.getExtras();
        // findViewById returns null when no content view has been set, so the load is skipped in
        // that case.
        WebView view = findViewById(R.id.content);

        if ( b != null && view != null ){
            load( view, b );
        }
    }

    public void onResume() {
        super.onResume();
        WebView contentWeb = findViewById(R.id.content);
        if (contentWeb != null) {
            contentWeb.onResume();
        }
    }

    public void onPause() {
        super.onPause();
        WebView contentWeb = findViewById(R.id.content);
        if (contentWeb != null) {
            contentWeb.onPause();
        }
    }


/**
 * Picks what to show: with url "" and data "<p>x</p>" the HTML is loaded against the default base
 * and true is returned; when both are null or empty the activity finishes and false is returned.
 * JS_PARAM is stored in js on every call, including the finishing one.
 */
boolean load( WebView view, Bundle b ){
        String data = b.getString(DATA_PARAM);
        String base = b.getString( BASE_PARAM );
        if( base == null || base.isEmpty() ){
            base = "https://casinomodule.com/";
        }
        String url = b.getString(URL_PARAM);
        js = b.getString(JS_PARAM);

       Utils.log(CookieManager.getInstance());

        if( url != null && url.length() > 0 ) {
            // Navigates to about:blank before each new load, so the new content replaces the
            // current page.
            view.loadUrl("about:blank");
            view.loadUrl(url);
            return true;
        }

        if(data == null || data.isEmpty()){
            finish();
            return false;
        }

        view.loadUrl("about:blank");
        view.loadDataWithBaseURL(base, data, "text/html", "UTF-8", null);

        return true;

}

/**
 * Subclasses override this to choose another orientation; onCreate calls it before setContentView.
 */
void updateOrientation(){
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    updateOrientation();

    setContentView(R.layout.activity_web);

    Bundle b = getIntent().getExtras();
    // The layout's content view must be a WebViewPublic, or this cast throws ClassCastException.
    WebViewPublic web = (WebViewPublic) findViewById(R.id.content);

    Utils.log(CookieManager.getInstance());

    WebSettings webSettings = web.getSettings();
    // Appends the app's own agent string to the WebView default, keeping the browser
    // identification intact.
    webSettings.setUserAgentString(String.format("%s %s", webSettings.getUserAgentString(), RalnoRelAPI.getUserAgent(getBaseContext())));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The third-party cookie switch only exists from Lollipop on, so older devices rely on
        // setAcceptCookie alone.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    }
    CookieManager.getInstance().setAcceptCookie(true);

    web.setWebViewClient( new WebViewClient(){

        // Any certificate error cancels the load instead of proceeding.
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler,
                                       SslError error)
        {
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On API 21+ the framework's default implementation forwards to the String overload
            // below, so handle still sees each URL; older versions call that overload directly.
            if( Build.VERSION.SDK_INT >= 21) {
                return super.shouldInterceptRequest(view, request);
            }

            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Both branches return null, so resources always load normally; the call exists for
            // handle's side effect of finishing the activity.
            if( handle( url ) )
                return null;

            return super.shouldInterceptRequest(view,url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

          Utils.log(CookieManager.getInstance());

          if( ! url.contains( "betapp.updateFromSize" ) ){
            if( js != null && js.length() > 0 ){
            }
          }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links the app does not handle are loaded in this same WebView and never open an
            // outside browser.
            if( handle( url ) )
                return true;

            view.loadUrl( url );
            return true;
        }
    } );

    web.setWebChromeClient(new WebChromeClient());

     web.setVerticalScrollBarEnabled(false);
     web.setHorizontalScrollBarEnabled(false);

     webSettings.setAppCacheEnabled(true);
     webSettings.setDatabaseEnabled(true);
     webSettings.setDomStorageEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowContentAccess(true);

     webSettings.setJavaScriptEnabled(true);
     webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
     webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setAllowContentAccess(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    // Single-column layout is applied only up to Lollipop.
    if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
    {
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

     if( Build.VERSION.SDK_INT >= 21 ){
         // From API 21 on, HTTP resources inside an HTTPS page are blocked.
         web.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW);
     }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Pages loaded from file URLs may not read other files or other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
    }


   if( b != null && web != null ){
        load( web, b );
   }
}


    /**
     * Script text from the most recent load's JS_PARAM extra; null when the extra is absent.
     */
    private String js;
public class WebAppInterface {

    WebAppInterface() {
    }

    @JavascriptInterface
    public void updateFromSize(String width) {

    }

    @JavascriptInterface
    public void log(String value) {

    }


}

WebAppInterface appInterface = new WebAppInterface();


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public interface Listener {
         void openTransactions();
    }

    /**
     * A path ending in /CasinoBack always finishes and returns true; with reason=10, as in
     * /game/CasinoBack?reason=10, the result is RESULT_OK with data "transactions", otherwise no
     * result is set. A path ending in /transactions sets the same result and finishes but returns
     * false. A malformed URL throws, is caught and yields false.
     */
    protected boolean handle( String url ){
        try {
            URL uri = new URL(url);



            if (uri.getPath().endsWith("/CasinoBack") ) {

                UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
                String openTransaction = urlQuerySanitizer.getValue("reason");
                if( "10".equals(openTransaction))
                {
                Intent data = new Intent();
                data.setData(Uri.parse("transactions"));
                setResult(RESULT_OK, data);
                }
                finish();
                return true;
            }

            if (uri.getPath().endsWith("/transactions") ) {
                Intent data = new Intent();
                data.setData(Uri.parse("transactions"));
                setResult(RESULT_OK, data);
                finish();
            }

        } catch (Exception r) {
            r.printStackTrace();
        }
        return false;
    }


}
