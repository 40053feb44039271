// Stand-in for the device's WebView cookie store, for runs under Robolectric: Robolectric's own
// store keeps each cookie for the one host it was set on and drops the Domain attribute, where the
// device shares a Domain cookie with the domain and all its subdomains. Registered by the runs
// (src/test/resources/robolectric.properties), not by the app.
package android.webkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainCookieManager extends RoboCookieManager {
    private final Map<String, Map<String, String>> domainCookies = new LinkedHashMap<>();

    @Override
    public void setCookie(String url, String value) {
        String host = host(url);
        String domain = host.startsWith(".") ? host.substring(1) : null;
        for (String attribute : value.split(";")) {
            String[] pair = attribute.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase("domain")) {
                domain = pair[1].trim().replaceFirst("^\\.", "");
            }
        }
        if (domain == null) {
            super.setCookie(url, value);
            return;
        }
        String[] cookie = value.split(";")[0].trim().split("=", 2);
        Map<String, String> cookies = domainCookies.computeIfAbsent(domain.toLowerCase(), d -> new LinkedHashMap<>());
        if (cookie.length < 2 || cookie[1].isEmpty()) {
            cookies.remove(cookie[0]);
        } else {
            cookies.put(cookie[0], cookie[1]);
        }
    }

    @Override
    public String getCookie(String url) {
        StringBuilder result = new StringBuilder();
        String own = super.getCookie(url);
        if (own != null) {
            result.append(own);
        }
        String host = host(url).toLowerCase();
        for (Map.Entry<String, Map<String, String>> domain : domainCookies.entrySet()) {
            if (host.equals(domain.getKey()) || host.endsWith("." + domain.getKey())) {
                for (Map.Entry<String, String> cookie : domain.getValue().entrySet()) {
                    result.append(result.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
                }
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    @Override
    public void removeAllCookie() {
        domainCookies.clear();
        super.removeAllCookie();
    }

    @Override
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        domainCookies.clear();
        super.removeAllCookies(callback);
    }

    private static String host(String url) {
        String rest = url.replaceFirst("^[a-zA-Z]+://", "");
        int end = rest.indexOf('/');
        rest = end < 0 ? rest : rest.substring(0, end);
        int port = rest.indexOf(':');
        return port < 0 ? rest : rest.substring(0, port);
    }
}
