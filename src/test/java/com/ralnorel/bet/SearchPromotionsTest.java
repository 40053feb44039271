/*
 * Exercises the search screen and the promotions web pages through Robolectric, with the
 * Lithuanian locale on a tall screen. Search results are compared row by row against the backend's
 * search endpoint for the same query. One result is then opened and checked against its pre-event
 * data. Promotion taps are simulated by calling the WebView's client directly with link URLs that
 * href scrapes from the page HTML.
 */
package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search and promotions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "lt-w411dp-h2400dp")
public class SearchPromotionsTest {

    /** Search: a typed text lists the stand-in's matching events with the match in bold; a result opens its event with the markets. */
    @Test
    public void searchListsMatchingEventsAndOpensOne() throws Exception {
        Main main = AppRun.start();
        AppRun.tap(main.findViewById(R.id.optionsSearchButton));
        AppRun.waitUntil("the search screen", () -> shown(main, Search.class) != null);
        ((EditText) shown(main, Search.class).getView().findViewById(R.id.leftSearchButton)).setText("Madrid");
        ViewGroup results = shown(main, Search.class).getView().findViewById(R.id.container);
        // Results load asynchronously, so wait until at least one row exists before comparing.
        AppRun.waitUntil("the results", () -> results.getChildCount() > 0);

        // The expected list comes from the search endpoint with a lower-case query, lang=lt and
        // limit 10. The app's rows must match it exactly and in order.
        JSONArray found = new JSONArray(AppRun.standIn("/cache/search-for-events.json?q=madrid&lang=lt&limit=10&live=1&prematch=1", null));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) {
            // Live events carry " (LIVE)" after the name, as their rows show.
            expected.add(found.getJSONObject(i).getString("name") + (found.getJSONObject(i).getBoolean("live") ? " (LIVE)" : ""));
        }
        // More than one result makes the order comparison meaningful.
        assertTrue(expected.toString(), expected.size() > 1);
        assertEquals(expected, AppRun.texts(results));
        int at = 0;
        while (!expected.get(at).contains("Madrid")) {
            at++;   // ATP Madrid's matches are found by their tournament
        }
        Spanned match = (Spanned) ((TextView) results.getChildAt(at).findViewById(R.id.text)).getText();
        // The first StyleSpan in the row must cover exactly the typed word.
        StyleSpan bold = match.getSpans(0, match.length(), StyleSpan.class)[0];
        assertEquals("Madrid", match.subSequence(match.getSpanStart(bold), match.getSpanEnd(bold)).toString());

        JSONObject pick = found.getJSONObject(at);
        results.getChildAt(at).performClick();
        // The event page is fetched by the picked result's id, and homeOdd reads the home price
        // the event screen should show.
        JSONObject page = new JSONObject(AppRun.standIn("/cache/5/lt/LT/" + pick.getInt("id") + "/pre-event.json", null));
        String price = LiveBettingTest.homeOdd(page), name = pick.getString("name");
        // Waits until the event screen lists both the event name and that price.
        AppRun.waitUntil("the event with its prices", () -> shown(main, SportsBookEvent.class) != null
                && AppRun.texts(shown(main, SportsBookEvent.class).getView()).containsAll(List.of(name, price)));
    }

    static String href(String html, String text) {
        // Pattern.quote makes the link text literal, and the capture stops at the closing quote of
        // the href.
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(html);
        // Fails with the page HTML shown if no link with exactly that text exists.
        assertTrue(html, m.find());
        // Hrefs in the page are site-relative, so the host is prefixed to give the URL the WebView
        // would request.
        return "https://lt.brand.example" + m.group(1);
    }

    /** Promotions: the promotions button opens the site's promotions page; a promotion tapped there opens in its own page, whose opt-in asks a guest to log in. */
    @Test
    public void promotionOpensFromTheListAndItsOptInAsksForLogin() throws Exception {
        Main main = AppRun.start();
        AppRun.tap(main.findViewById(R.id.homePromotionsButton));
        AppRun.waitUntil("the promotions page", () -> shown(main, Promotions.class) != null);
        WebView list = shown(main, Promotions.class).getView().findViewById(R.id.webView);
        String listUrl = "https://lt.brand.example/posts/promotions_category";
        // The shadow records the last URL loaded, so the check needs no rendered page.
        assertEquals(listUrl, shadowOf(list).getLastLoadedUrl());

        // The WebView shows the page; a tap on one of its links goes to the app's WebViewClient. A link to the page itself stays.
        Promotions first = shown(main, Promotions.class);
        // Returning true means the app handled the URL itself, and for the list's own URL the same
        // Promotions screen stays shown.
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, listUrl));
        AppRun.waitUntil("the page itself", () -> shown(main, Promotions.class) == first);
        String promotion = href(AppRun.standIn("/posts/promotions_category", null), "Acca boost");
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, promotion);
        // Waits for a Promotions screen whose WebView loaded the promotion URL and whose requests
        // exclude routes_with_additional_values.
        AppRun.waitUntil("the promotion's page", () -> shown(main, Promotions.class) != null
                && promotion.equals(shadowOf((WebView) shown(main, Promotions.class).getView().findViewById(R.id.webView)).getLastLoadedUrl())
                && !shown(main, Promotions.class).requests.contains("routes_with_additional_values"));

        WebView page = shown(main, Promotions.class).getView().findViewById(R.id.webView);
        // The host added by href is stripped again to fetch the promotion page by its path.
        String optIn = href(AppRun.standIn(promotion.replace("https://lt.brand.example", ""), null), "Opt in");
        // A guest's opt-in link is intercepted and leads to the login screen instead of loading.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, optIn));
        AppRun.waitUntil("the login screen", () -> shown(main, AccountLoginFragment.class) != null);
    }
}
