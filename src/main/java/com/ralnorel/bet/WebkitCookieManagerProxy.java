package com.ralnorel.bet;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default CookieHandler that keeps HttpURLConnection cookies in the WebView cookie jar, so API
 * calls and WebViews share one session. The java.net store is not used.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    /**
     * Every Set-Cookie (and Set-Cookie2) value of a response is stored for its URL.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        android.webkit.CookieManager webkit = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            if (name == null || header.getValue() == null
                    || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (String value : header.getValue()) {
                webkit.setCookie(url, value);
            }
        }
    }

    /**
     * The WebView cookies for the URL go out as one Cookie header; none gives no header.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        Map<String, List<String>> result = new HashMap<>();
        String cookie = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookie != null && cookie.length() > 0) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }
}
