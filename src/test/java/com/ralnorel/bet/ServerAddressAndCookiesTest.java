package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerAddressAndCookiesTest {

    @Test
    public void constantsDomainFeedsEveryServerAddress() {
        Context context = RuntimeEnvironment.getApplication();
        RalnoRelAPI api = new RalnoRelAPI(context, null);
        assertEquals("https://lt.brand.example", api.getServerUrl());
        assertEquals("https://brand.example", api.getServerUrl(""));
        assertEquals("https://nodeusr.brand.example", api.getBetslipServer());
        assertEquals("https://brand.example/start.json", Constants.getStartServer());

        Constants.DEBUG_SERVER_IP = "other.example";
        try {
            assertEquals("https://lt.other.example", new RalnoRelAPI(context, null).getServerUrl());
            assertEquals("https://other.example/data/", Constants.getDataUrl());
        } finally {
            Constants.DEBUG_SERVER_IP = "";
        }
    }

    @Test
    public void sessionCookieOfTheApiIsSharedWithTheWebViewsAndSubdomains() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RalnoRelAPI(context, null).startCookies(context);
        CookieHandler handler = CookieHandler.getDefault();

        handler.put(new URI("https://lt.brand.example/api/app/v1/user/login.json"),
                Collections.singletonMap("Set-Cookie", Collections.singletonList("_session=s1; Domain=brand.example; Path=/")));

        String webView = android.webkit.CookieManager.getInstance().getCookie("https://lt.brand.example/deposit");
        assertTrue(webView, webView.contains("_session=s1"));
        Map<String, List<String>> sent = handler.get(new URI("https://nodeusr.brand.example/5/lt/init.json"), Collections.emptyMap());
        assertTrue(sent.toString(), sent.get("Cookie").get(0).contains("_session=s1"));
        assertFalse(handler.get(new URI("https://mail.example/"), Collections.emptyMap()).containsKey("Cookie"));
    }
}
