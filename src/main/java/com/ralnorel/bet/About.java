package com.ralnorel.bet;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class About extends BaseFragment {

    private static final String LOG_TAG = About.class.getSimpleName();

    /**
     * Scheme prefix for page resources that shouldInterceptRequest serves from the APK assets
     * folder instead of the network.
     */
    private static final String ASSET_PATH = "assets://";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.responsible_gambling, container, false);
        PathItem path = view.findViewById(R.id.path);
        path.addTextItem(getActivity().getResources().getText(R.string.ralnorel_support).toString());
        path.addTextIconTextItem(getActivity().getResources().getText(R.string.about_ralnorel).toString(),R.string.icon_about);
        addLinesToPath(path);
        final WebView webView = view.findViewById(R.id.content);
        if (BuildConfig.type==AppType.LT) {
            webView.setBackgroundResource(R.color.path_back);
        }else  if (Constants.TABLET) {
            webView.setBackgroundColor(Color.WHITE);
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.light_grey_back_1));
        }
        // JavaScript, file and content access are turned on before any page is loaded, so they
        // apply to the HTML that update loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        // Runs after the branch above, so the WebView is transparent until update applies the
        // build-specific background again.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                Main activity = (Main) getActivity();
                // The link goes to Main.gotoLink first; only when no activity is attached or
                // gotoLink returns false is a VIEW intent started instead.
                if (activity != null && activity.gotoLink(url)) {
                    return true;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The default response is kept as the fallback, so URLs without the prefix, and
                // assets that fail to open, get whatever the base client returns.
                android.webkit.WebResourceResponse response = super.shouldInterceptRequest(view, url);
                if (url != null && url.startsWith(ASSET_PATH)) {
                    String assetUrl = url.substring(ASSET_PATH.length(), url.length());
                    try {
                        InputStream inputStream = About.this.getActivity().getAssets().open(assetUrl);
                        // Every asset is served as "application/octet-stream" with an empty
                        // encoding.
                        response = new android.webkit.WebResourceResponse("application/octet-stream", "" , inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }
        });

        update(webView);

        return view;
    }

    /**
     * Sets the background by build type and screen, with the LT build winning over tablet, then
     * asks for the style and only after it arrives asks for the about text.
     */
    void update(final WebView content) {
        if (BuildConfig.type==AppType.LT) {
            content.setBackgroundResource(R.color.path_back);
        }else  if (Constants.TABLET) {
            content.setBackgroundColor(Color.WHITE);
        } else {
            content.setBackgroundColor(getResources().getColor(R.color.light_grey_back_1));
        }
        final RalnoRelAPI api = getApi();
        api.getStyle(new RalnoRelAPI.ResponseFragmentCheckListener(this, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onError(final Response response) {
            }
            @Override
            public void onResponse(final Response style) {
                // If the style reply has no object, the about request is never sent and the page
                // keeps its old content.
                if (style.object != null) {
                    final String css = style.object.optString("text");
                    // The about request is nested inside the style callback, so css is already
                    // known when the HTML is built.
                    api.getAbout(new RalnoRelAPI.ResponseFragmentCheckListener(About.this, new RalnoRelAPI.ResponseListener() {
                        @Override
                        public void onError(final Response response) {
                        }
                        @Override
                        public void onResponse(final Response help) {
                            if (help.object != null) {
                                // The WebView is cleared first so stale content from an earlier
                                // update does not stay visible.
                                content.loadUrl("about:blank");
                                String body = help.object.optString("text");
                                // The help_style template holds ":body" and ":style" tokens, which
                                // are replaced with the about text and the CSS.
                                String html =  getString(R.string.help_style).replace(":body", body).replace(":style", css);
                                content.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            }
                        }
                    }));
                }
            }
        }));
    }

    @Override
    public void onLanguageChanged(Language before, Language now) {
        final View view = getView();
        // Runs nothing while the fragment has no view, so neither the parent handling nor the
        // reload happens before onCreateView or after the view is destroyed.
        if (view != null) {
            super.onLanguageChanged(before, now);
            update((WebView)view.findViewById(R.id.content));
        }
    }
}
