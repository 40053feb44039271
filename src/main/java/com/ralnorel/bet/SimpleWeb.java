/*
 * Fragment that shows a page in a WebView, with the address taken from its URL_PARAM argument. It
 * appends the API user agent to the default one, enables JavaScript, and drives the base
 * fragment's progress bar from page start and finish. Link clicks go first to Main.gotoLink.
 * Relative addresses are prefixed with the API server URL. The fragment subscribes to user changes
 * once its activity exists and reloads the page when the login state changes.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

public class SimpleWeb extends BaseFragment implements User.Listener {
    public static final String URL_PARAM = "URL_PARAM";
    private static final String LOG_TAG = SimpleWeb.class.getSimpleName();
    String url;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promotions, container, false);
        // getArguments must carry URL_PARAM; the address is kept so onActivityCreated and
        // onUserLoginChange can load it later.
        url = getArguments().getString(URL_PARAM);
        // Setup errors are printed and the inflated view is still returned, leaving the WebView
        // without this configuration.
        try {
            WebView browser = view.findViewById(R.id.webView);
            WebSettings settings = browser.getSettings();
            // Keeps the default agent string in front and adds the API's agent after a single
            // space.
            settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), RalnoRelAPI.getUserAgent(getContext())));
            settings.setJavaScriptEnabled(true);
            browser.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    hideProgressBar(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    showProgressBar(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    Main main = (Main) SimpleWeb.this.getActivity();
                    return main != null && main.gotoLink(url, "/");
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * new URL throws for a string without a scheme, such as '/promo', which is then loaded as the
     * server URL followed by '/promo'.
     */
    void loadUrl(String url, WebView browser) {
        try {
            new URL(url);
        } catch (Exception e) {
            // not an absolute URL, treat it as a path on the API server
            e.printStackTrace();
            url = getApi().getServerUrl() + url;
        }
        // Loading a blank page first clears the previous page before the new one starts, including
        // when a login change reloads the same address.
        browser.loadUrl("about:blank");
        showProgressBar(url);
        browser.loadUrl(url);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView browser = getView().findViewById(R.id.webView);
        loadUrl(url, browser);
        getApi().getUser().addListener(this);
    }

    public interface Listener {
        void onCloseWebDepositDialog();
    }

    /**
     * The url argument is not used; both variants just forward to the base fragment's progress
     * bar.
     */
    public synchronized void showProgressBar(String url) {
        showProgressBar();
    }

    public synchronized void hideProgressBar(String url) {
        hideProgressBar();
    }

    @Override
    public void onDestroyView() {
        getApi().getUser().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onUserChanged(User user) {
    }

    @Override
    public void onUserLoginChange(User user) {
        WebView browser = getView().findViewById(R.id.webView);
        loadUrl(url, browser);
    }
}
