package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.click;
import static com.ralnorel.bet.AppRun.logIn;
import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.tap;
import static com.ralnorel.bet.AppRun.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CasinoTest {

    static <T extends Fragment> T await(Main main, Class<T> type, String text) {
        waitWithClock(type.getSimpleName() + " showing " + text,
                () -> shown(main, type) != null && AppRun.texts(shown(main, type).getView()).contains(text));
        return shown(main, type);
    }

    static CasinoGames openLobby(Main main) {
        View button = main.findViewById(R.id.homeCasinoButton);
        AppRun.waitUntil("the casino button", () -> button.getVisibility() == View.VISIBLE);
        tap(button);
        return await(main, CasinoGames.class, "Top games");
    }

    /** Casino lobby: the lobby lists the stand-in's categories with their games and banners; "show all" opens a category with its tabs and provider filter. */
    @Test
    public void lobbyShowsCategoriesProvidersAndBanners() throws Exception {
        Main main = AppRun.start(false);
        CasinoGames lobby = openLobby(main);
        waitWithClock("the banners", () -> AppRun.texts(lobby.getView()).contains("Jackpot week"));
        assertTrue(AppRun.texts(lobby.getView()).contains("Mega Fortune jackpot is growing"));
        android.widget.ListView list = lobby.getView().findViewById(R.id.listView);
        List<List<String>> rows = new java.util.ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            rows.add(AppRun.texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals(Arrays.asList(Arrays.asList("Top games", "Starburst", "Book of Dead", "European Roulette", "Divine Fortune"),
                Arrays.asList("Slots", "6", "Show all", "Starburst", "Book of Dead", "Gonzo's Quest", "Reactoonz", "Mega Fortune", "Divine Fortune"),
                Arrays.asList("Table games", "European Roulette", "Blackjack Classic"),
                Arrays.asList("Jackpots", "Divine Fortune", "Mega Fortune")), rows);

        click(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list), "Show all");
        CasinoGamesInsideLt category = await(main, CasinoGamesInsideLt.class, "Book of Dead");
        List<String> texts = AppRun.texts(category.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Top games", "Slots", "Table games", "Jackpots", "Starburst")));
        assertEquals(6, games(category).size());

        category.getView().findViewById(R.id.providers_button).performClick();
        waitWithClock("the providers", () -> AppRun.texts(category.getView()).contains("NetEnt"));
        assertTrue(AppRun.texts(category.getView()).containsAll(Arrays.asList("NetEnt", "Play'n GO", "Evolution")));
        click(category.getView(), "NetEnt");
        List<String> netent = Arrays.asList("Starburst", "Gonzo's Quest", "Mega Fortune", "Divine Fortune");
        assertEquals(netent, games(category));
        // the catalogue's reload (as a language or login change makes it) keeps the chosen provider
        main.getCasino().update();
        waitWithClock("the reload", () -> !main.getCasino().updating);
        assertEquals(netent, games(category));
    }

    /** The titles in the category screen's game grid. */
    static List<String> games(CasinoGamesInsideLt category) {
        List<String> titles = new java.util.ArrayList<>();
        for (Casino.Game game : category.adapter.games) {
            titles.add(game.getTitle());
        }
        return titles;
    }

    /** Casino game: a guest's tap on a game asks for the login, after which the game's frame opens in Web; the game's back link returns to the app, which reloads the balance the game changed; a banner opens its game too. */
    @Test
    public void gameOpensAfterLoginAndReturns() throws Exception {
        Main main = AppRun.start(false);
        CasinoGames lobby = openLobby(main);
        click(lobby.getView(), "Book of Dead");
        logIn(main, "demo", "demo123");
        ShadowActivity.IntentForResult started = waitForStart(main, WebPortrait.class);
        ActivityController<WebPortrait> web = Robolectric.buildActivity(WebPortrait.class, started.intent).setup();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.get().getRequestedOrientation());
        WebView view = web.get().findViewById(R.id.content);
        String site = main.getApi().getServerUrl();
        assertEquals(site, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        String frame = between(shadowOf(view).getLastLoadDataWithBaseURL().data, "src=\"", "\"");
        assertEquals(site + "/casino/frame/102", frame);

        // the frame's page, as the WebView loads it with the app's session: one spin, then its back link
        HttpURLConnection spin = (HttpURLConnection) new URL(frame).openConnection();
        spin.setDoOutput(true);
        spin.getOutputStream().write("stake=0.10".getBytes(StandardCharsets.UTF_8));
        String page = new String(spin.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String balance = between(page, "<b id=\"balance\">", "<");
        String back = new URL(new URL(frame), between(page, "<a href=\"", "\"")).toString();
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new Request(back));
        assertTrue(web.get().isFinishing());

        shadowOf(main).receiveResult(started.intent, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());
        waitWithClock("the balance after the game " + balance, () -> AppRun.texts(main).contains(balance));

        // a banner's link opens its game (by id) the same way, in landscape
        click(await(main, CasinoGames.class, "Jackpot week").getView(), "Jackpot week");
        started = waitForStart(main, Web.class);
        assertEquals(site + "/casino/frame/105", between(started.intent.getStringExtra(Web.DATA_PARAM), "src=\"", "\""));
    }

    /** Casino search: the search opened over the casino finds its games by text, the one over the live casino its tables; a table found asks a guest to log in. */
    @Test
    public void searchFindsCasinoAndLiveCasinoGames() throws Exception {
        Main main = AppRun.start(false);
        openLobby(main);
        assertEquals(Arrays.asList("Divine Fortune", "Mega Fortune"), search(main, SearchCasino.class, "FORTUNE"));
        main.onSearchClose();

        tap(main.findViewById(R.id.optionsHomeButton));
        tap(main.findViewById(R.id.homeLiveCasinoButton));
        await(main, CasinoLiveGames.class, "Roulette");
        assertEquals(Arrays.asList("Auto Roulette", "Immersive Roulette", "Lightning Roulette", "Mega Roulette", "Roulette Azure", "Speed Roulette"),
                search(main, SearchLiveCasino.class, "roulette"));
        assertEquals(Arrays.asList("Speed Baccarat", "Speed Roulette"), search(main, SearchLiveCasino.class, "speed"));
        click(shown(main, SearchLiveCasino.class).getView().findViewById(R.id.container), "Speed Roulette");
        // a guest is asked to log in first
        waitWithClock("the login screen", () -> shown(main, AccountLoginFragment.class) != null);
    }

    /** Opens the search over the current screen, types the text and gives back the titles found, sorted. */
    static List<String> search(Main main, Class<? extends Search> type, String text) {
        if (shown(main, type) == null) {
            tap(main.findViewById(R.id.optionsSearchButton));
        }
        waitWithClock(type.getSimpleName(), () -> shown(main, type) != null);
        View view = shown(main, type).getView();
        ((EditText) view.findViewById(R.id.leftSearchButton)).setText(text);
        List<String> found = AppRun.texts(view.findViewById(R.id.container));
        java.util.Collections.sort(found);
        return found;
    }

    static String between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        return text.substring(start, text.indexOf(to, start));
    }

    /** A page's request as the WebView hands it to its client. */
    static class Request implements WebResourceRequest {
        final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    }

    /** Waits for Main to start the given activity for a result (other starts, such as permission requests, are passed over). */
    static ShadowActivity.IntentForResult waitForStart(Main main, Class<?> activity) {
        ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
        waitWithClock(activity.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(activity.getName())) {
                got[0] = next;
            }
            return got[0] != null;
        });
        return got[0];
    }
}
