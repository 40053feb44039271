/*
 * Shows a promotions page in a WebView and decides, for every link the page navigates to, whether
 * the WebView loads it, the app opens it natively, a nested promotions screen opens it or an
 * external app does. A set of pending keys (full URLs or labels) drives the progress bar: adding a
 * key shows the bar, and it hides only once the set is empty. Routing uses a JSON array of links
 * with extra fields that update() fetches, so links are handled natively only after that response
 * arrives. onActivityCreated loads the page, fetches the links and registers for login changes,
 * which repeat both steps; onDestroyView unregisters.
 */
package com.ralnorel.bet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promotions extends BaseFragment implements User.Listener {
    public static final String URL_PARAM = "URL_PARAM";
    public static final String URL_DEPTH = "URL_DEPTH";
    private static final String LOG_TAG = Promotions.class.getSimpleName();
    /**
     * Keys of loads still in progress: a full page URL, "" for the setup phase, or the label of
     * the link fetch; being a set, two loads of one URL count as one key.
     */
    Set<String> requests = new HashSet<>();
    private JSONArray links;
    /**
     * Nesting level from the URL_DEPTH argument, 0 by default; at 0 unhandled links open a nested
     * promotions screen at depth 1, and at depth 1 or more they go to an external app.
     */
    int depth;
    String url;

    /**
     * Resolves the relative url through the API, clears the old page with about:blank and
     * registers the full URL as pending before loading it; showProgressBar ignores about:blank, so
     * the blank load never holds the bar open.
     */
    void loadUrl(String url, WebView webView) {
        String full_url = getApi().fullPath(url);
        webView.loadUrl("about:blank");
        showProgressBar(full_url);
        webView.loadUrl(full_url);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.promotions, container, false);
        url = getArguments().getString(URL_PARAM);
        depth = getArguments().getInt(URL_DEPTH, 0);
        try {
            WebView webView = (WebView) layout.findViewById(R.id.webView);
            if (BuildConfig.type == AppType.LT) {
                webView.setBackgroundColor(getResources().getColor(R.color.path_back));
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUserAgentString(RalnoRelAPI.getUserAgent(getContext()));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Page start and finish add and remove that page's URL key, so the bar stays
                    // up until every started page has finished.
                    hideProgressBar(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    showProgressBar(url);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        URL from = new URL(url);
                        URL full = new URL(getApi().fullPath(Promotions.this.url));
                        // A navigation that keeps this fragment's protocol, path and query is
                        // treated as the same page; on the same host it is blocked, so the page
                        // does not reload itself.
                        if (Utils.equals(from.getQuery(), full.getQuery()) && Utils.equals(from.getPath(), full.getPath()) && Utils.equals(from.getProtocol(), full.getProtocol())) {
                            String fromHost = from.getHost();
                            String fullHost = full.getHost();
                            if (fromHost.equals(fullHost)) {
                                return true;
                            }
                            // let the WebView follow a redirect between a host and its direct subdomain
                            if (fromHost.length() < fullHost.length()) {
                                String swap = fullHost;
                                fullHost = fromHost;
                                fromHost = swap;
                            }
                            if (fullHost.equals(fromHost.substring(fromHost.indexOf('.') + 1))) {
                                showProgressBar(url);
                                // The original full URL's key is dropped because progress is now
                                // tracked under the redirect URL.
                                requests.remove(getApi().fullPath(Promotions.this.url));
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Main main_activity = (Main) getActivity();
                    if (main_activity != null) {
                        try {
                            Uri uri = Uri.parse(url);
                            // A link carrying opt_in_status reports an opt-in result: the title
                            // and message are shown if either is non-empty, all pending keys are
                            // cleared and the bar hidden, and routing then continues below.
                            if (uri.getQueryParameter("opt_in_status") != null) {
                                String message = Utils.Default(uri.getQueryParameter("message"), "");
                                String title = Utils.Default(uri.getQueryParameter("title"), "");
                                if (message.length() > 0 || title.length() > 0) {
                                    main_activity.showMessage(title, message);
                                }
                                resetProgressBar();
                                hideProgressBar();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String link = Utils.removeParamsFromUrl(url);
                        JSONObject json = getLink(link);
                        // Opt-in links load in the WebView for a logged-in user; otherwise the
                        // activity is asked to open this fragment's own URL as a promotions link
                        // with login set.
                        if (json != null && "opt_in".equalsIgnoreCase(json.optString("type"))) {
                            if (getApi().isLoggedIn()) {
                                return false;
                            }
                            json = new JSONObject();
                            try {
                                json.put("type", "promotions");
                                json.put("link", Promotions.this.url);
                                json.put("login", true);
                                main_activity.setLink(json);
                                main_activity.openLink(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // Fallbacks run in this order: configured links, then the activity's own
                        // routes, then a nested screen or an external app depending on depth.
                        if (runLink(link, main_activity)) {
                            return true;
                        }
                        if (main_activity.gotoLink(link, "/")) {
                            return true;
                        }
                        if (depth > 0) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            main_activity.onPromotionsButton(link, depth + 1);
                        }
                    }
                    // Every path that reaches here, including a missing activity, returns true, so
                    // the WebView never loads these links itself.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Returns the additional_fields object of the first entry whose link is a suffix of url, or
     * null if links has not arrived yet or nothing matches; an entry with an empty link matches
     * any url because every string ends with "".
     */
    JSONObject getLink(String url) {
        if (links != null) {
            try {
                for (int i = 0; i < links.length(); i++) {
                    JSONObject json = links.getJSONObject(i);
                    String href = json.optString("link", "");
                    if (url.endsWith(href)) {
                        JSONObject fields = json.optJSONObject("additional_fields");
                        if (fields != null) {
                            return fields;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    boolean runLink(String url, Main main_activity) {
        JSONObject json = getLink(url);
        if (json != null) {
            if ("promotions".equals(json.optString("type"))) {
                try {
                    // The put changes the object held inside links, so the clear flag stays on
                    // that entry for later matches too.
                    json.put("clear", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            main_activity.setLink(json);
            main_activity.openLink(json);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "" key keeps the bar up while the page load and link fetch start; removing it
        // afterwards leaves the bar driven only by their own keys.
        showProgressBar("");

        WebView webView = (WebView) getView().findViewById(R.id.webView);
        loadUrl(url, webView);

        update();

        hideProgressBar("");

        getApi().getUser().addListener(this);
    }

    /**
     * Adds url as a pending key and shows the bar; about:blank is ignored.
     */
    public synchronized void showProgressBar(String url) {
        if ("about:blank".equals(url)) {
            return;
        }
        requests.add(url);
        if (requests.size() > 0) {
            showProgressBar();
        }
    }

    /**
     * Removing a key that is not present changes nothing, but the bar is still hidden if no keys
     * remain.
     */
    public synchronized void hideProgressBar(String url) {
        requests.remove(url);
        if (requests.size() <= 0) {
            hideProgressBar();
        }
    }

    public synchronized void resetProgressBar() {
        requests.clear();
    }

    void update() {
        // The link fetch gets its own key, removed on both success and error so a failed request
        // cannot leave the bar showing.
        showProgressBar("routes_with_additional_values");
        getApi().getPromotions(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject json) {
                if (json.has("routes_with_additional_values")) {
                    links = json.optJSONArray("routes_with_additional_values");
                }
                hideProgressBar("routes_with_additional_values");
            }

            @Override
            public void onError(Response response) {
                hideProgressBar("routes_with_additional_values");
            }


        });
    }

    @Override
    public void onDestroyView() {
        getApi().getUser().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onUserLoginChange(User user) {
        // All keys are cleared first because the old page and fetch are replaced; the rest repeats
        // the sequence of onActivityCreated.
        resetProgressBar();
        showProgressBar("");

        update();

        WebView webView = (WebView) getView().findViewById(R.id.webView);
        loadUrl(url, webView);

        hideProgressBar("");
    }

    @Override
    public void onUserChanged(User user) {

    }

    public interface Listener {
        void onCloseWebDepositDialog();
    }
}
