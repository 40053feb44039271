/*
 * UI tests for the live casino lobby and the live games screen, each test starting the app,
 * navigating by taps and polling until the expected screen or texts appear. The first test walks
 * from the lobby into a category, narrows it by provider and category, then opens a table. The
 * table's activity is built from the intent Main recorded, its embedded frame is fetched over
 * HTTP, and the deposit link is fed to the WebView client so that the table's result can be handed
 * back to Main. The second test checks the live games frame, a time-bounded jackpot and the menu's
 * navigation.
 */
package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.click;
import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.tap;
import static com.ralnorel.bet.AppRun.waitWithClock;
import static com.ralnorel.bet.CasinoTest.await;
import static com.ralnorel.bet.CasinoTest.between;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class LiveCasinoTest {

    /** The titles the adapter of a live casino list holds (category rows and tables). */
    static List<String> items(RecyclerView list) {
        // Reads the adapter's own items, not the laid-out rows, so entries scrolled off screen are
        // still counted; it casts, so it only works on lists backed by CasinoLiveGamesAdapter.
        List<String> titles = new ArrayList<>();
        for (Object item : ((CasinoLiveGamesAdapter) list.getAdapter()).items) {
            // Items of any other type are skipped and leave no title.
            if (item instanceof CasinoLive.Category) {
                titles.add(((CasinoLive.Category) item).getName());
            } else if (item instanceof CasinoLive.Game) {
                titles.add(((CasinoLive.Game) item).getTitle());
            }
        }
        // Category names and table titles come back in one flat list in adapter order, each
        // category followed by its tables.
        return titles;
    }

    /** Live casino: the live lobby lists the categories with their tables; "show all" opens a category with its strip and provider filter; a table opens in LiveDealerGame and its back link returns. */
    @Test
    public void lobbyCategoryAndTable() throws Exception {
        Main main = AppRun.start(false);
        tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.logIn(main, "demo", "demo123");
        tap(main.findViewById(R.id.optionsHomeButton));
        tap(main.findViewById(R.id.homeLiveCasinoButton));
        CasinoLiveGames lobby = await(main, CasinoLiveGames.class, "Roulette");
        RecyclerView games = lobby.getView().findViewById(R.id.games);
        // This list mixes category rows (Roulette, Blackjack) with their tables, so the exact
        // order is part of the check.
        assertEquals(Arrays.asList("Roulette", "Lightning Roulette", "Immersive Roulette", "Auto Roulette", "Speed Roulette", "Mega Roulette",
                "Roulette Azure", "Blackjack", "Blackjack VIP", "Baccarat", "Speed Baccarat"), items(games));
        // The banners load separately from the games, so the test polls for one banner's text.
        waitWithClock("the banners", () -> AppRun.texts(lobby.getView()).contains("Starburst weekend"));

        // The first "Show all" opens the Roulette category; its list holds the six tables without
        // the category row, and awaiting "Blackjack" waits for the category strip.
        click(lobby.getView(), "Show all");
        CasinoLiveGamesCategory category = await(main, CasinoLiveGamesCategory.class, "Blackjack");
        RecyclerView tables = category.getView().findViewById(R.id.games);
        assertEquals(Arrays.asList("Lightning Roulette", "Immersive Roulette", "Auto Roulette", "Speed Roulette", "Mega Roulette", "Roulette Azure"),
                items(tables));
        category.getView().findViewById(R.id.providers_button).performClick();
        waitWithClock("the providers", () -> AppRun.texts(category.getView()).contains("Pragmatic Play Live"));
        click(category.getView(), "Pragmatic Play Live");
        waitWithClock("the Pragmatic tables", () -> AppRun.texts(tables).equals(Arrays.asList("Mega Roulette", "Roulette Azure")));
        // The visible rows were checked first; this confirms that the adapter's data was narrowed
        // too, not just the display.
        assertEquals(Arrays.asList("Mega Roulette", "Roulette Azure"), items(tables));
        // another category from the strip
        click(category.getView().findViewById(R.id.categories), "Blackjack");
        waitWithClock("the Blackjack tables", () -> AppRun.texts(tables).equals(Arrays.asList("Blackjack VIP")));

        click(tables, "Blackjack VIP");
        // The app starts the table with startActivityForResult; Robolectric only records that
        // intent, so the activity is built from it by hand below.
        ShadowActivity.IntentForResult started = CasinoTest.waitForStart(main, LiveDealerGame.class);
        assertEquals(1800, new org.json.JSONObject(started.intent.getStringExtra(RealityCheckDialog.REALITY_CHECK_JSON)).getInt("reality_check_duration"));
        ActivityController<LiveDealerGame> table = Robolectric.buildActivity(LiveDealerGame.class, started.intent).setup();
        WebView view = table.get().findViewById(R.id.content);
        // The WebView received Base64 page data; decoding it and taking the first src attribute
        // yields the iframe's address.
        String frame = between(new String(android.util.Base64.decode(shadowOf(view).getLastLoadData().data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8), "src=\"", "\"");
        assertEquals(main.getApi().getServerUrl() + "/livedealer/table/9003", frame);
        // the table's page, as the WebView loads it with the app's session; its deposit link closes the table and opens the deposit
        String page = new String(new URL(frame).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Blackjack VIP") && page.contains("5 € - 2500 €"));
        // The first link's href is resolved against the frame's URL, so a relative link becomes
        // absolute.
        String deposit = new URL(new URL(frame), between(page, "<a href=\"", "\"")).toString();
        // The request is passed to the WebViewClient as the WebView would pass it, and handling
        // the deposit link makes the table activity finish.
        view.getWebViewClient().shouldInterceptRequest(view, new CasinoTest.Request(deposit));
        assertTrue(table.get().isFinishing());
        // The table's result is handed to Main by hand, since the two activities are not linked by
        // Robolectric; Main then opens Deposit.
        shadowOf(main).receiveResult(started.intent, shadowOf(table.get()).getResultCode(), shadowOf(table.get()).getResultIntent());
        waitWithClock("the deposit screen", () -> shown(main, Deposit.class) != null);
    }

    /** Live games: the live games screen loads the stand-in's game frame, its menu and the jackpot the stand-in computes; a menu entry loads its game. */
    @Test
    public void liveGamesWithJackpot() throws Exception {
        Main main = AppRun.start(false);
        View button = main.findViewById(R.id.homeLiveGamesButton);
        waitWithClock("the live games button", () -> button.getVisibility() == View.VISIBLE);
        tap(button);
        LiveGames games = await(main, LiveGames.class, "RULES");
        String site = main.getApi().getServerUrl();
        WebView view = games.getView().findViewById(R.id.content);
        // The lobby is loaded as HTML data with a base URL, with the game address in its iframe
        // src.
        assertEquals(site + "/betgames/lobby", between(shadowOf(view).getLastLoadDataWithBaseURL().data, "src=\"", "\""));
        shadowOf(view).pushEntryToHistory("about:blank"); // the page loaded, under the history entry such data gets

        TextView monthly = games.getView().findViewById(R.id.monthly_value);
        TextView instant = games.getView().findViewById(R.id.instant_value);
        // the amounts count up to the stand-in's jackpot (start plus its growth per minute since the stand-in started)
        waitWithClock("the jackpot amounts", () -> amount(monthly) >= 12500 && amount(instant) >= 850);
        // The upper bounds allow one minute of growth, for example 12500 + 1.25 × 60 = 12575 and
        // 850 + 0.35 × 60 = 871.
        assertTrue(monthly.getText().toString(), amount(monthly) < 12500 + 1.25 * 60 && amount(instant) < 850 + 0.35 * 60);
        assertTrue(AppRun.texts(games.getView()).containsAll(Arrays.asList("MONTHLY JACKPOT", "INSTANT JACKPOT", "WINNERS")));
        click(games.getView(), "JACKPOT");
        // Tapping the "JACKPOT" header folds the section, so its labels leave the view tree.
        waitWithClock("the jackpot folded", () -> !AppRun.texts(games.getView()).contains("MONTHLY JACKPOT"));

        games.getView().findViewById(R.id.menu_left).performClick();
        waitWithClock("the menu", () -> AppRun.texts(games.getView()).contains("WHEEL OF FORTUNE"));
        click(games.getView(), "LUCKY 7");
        // A menu entry loads its game's URL straight into the same WebView rather than reloading
        // the lobby data.
        assertEquals(site + "/betgames/lucky-7", shadowOf(view).getLastLoadedUrl());
    }

    static double amount(TextView view) {
        // The euro suffix is dropped and the decimal comma becomes a point, so "850,35 €" gives
        // 850.35; empty text counts as 0, which lets the waits poll before the count-up has begun.
        String text = view.getText().toString().replace(" €", "").replace(',', '.');
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }
}
