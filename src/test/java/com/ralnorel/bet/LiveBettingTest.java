package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live betting: the live list, one live event, its stream; live data comes from the stand-in's simulation and its socket.io pushes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "lt-w411dp-h2400dp")
public class LiveBettingTest {

    /** The stand-in's page of a live event now: {info, odds, stats, messages}. */
    static JSONObject eventNow(int id) throws Exception {
        return new JSONObject(standIn("/cache/5/lt/event/" + id + ".json", null));
    }

    /** A running live event from the stand-in's list, the one that started last among those the filter takes. */
    static JSONObject pickLive(Predicate<JSONObject> filter) throws Exception {
        JSONObject events = new JSONObject(standIn("/cache/5/lt/preload.json", null)).getJSONObject("events");
        JSONObject best = null;
        for (Iterator<String> it = events.keys(); it.hasNext(); ) {
            JSONObject e = events.getJSONObject(it.next());
            if (e.getBoolean("is_live") && !e.getBoolean("ended") && filter.test(e)
                    && (best == null || e.getString("date_start").compareTo(best.getString("date_start")) > 0)) {
                best = e;
            }
        }
        assertTrue("a running live event in the stand-in", best != null);
        return best;
    }

    static String score(JSONObject page) throws Exception {
        JSONObject total = page.getJSONObject("stats").getJSONObject("total");
        return total.getInt("T1") + "-" + total.getInt("T2");
    }

    /** The price of the event's "1" (home) selection. */
    static String homeOdd(JSONObject page) throws Exception {
        JSONObject odds = page.getJSONObject("odds");
        for (Iterator<String> it = odds.keys(); it.hasNext(); ) {
            JSONObject o = odds.getJSONObject(it.next());
            if (o.getString("odd_code").matches("ODD_(REG_)?S1")) {
                return o.getString("odd_value");
            }
        }
        return null;
    }

    /** The row of the live list that shows these two teams. */
    static View row(Main main, String home, String away) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LiveBetting && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.listView);
                for (int i = 0; i < list.getChildCount(); i++) {
                    List<String> texts = AppRun.texts(list.getChildAt(i));
                    if (texts.contains(home) && texts.contains(away)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    static String team(JSONObject event, String which) throws Exception {
        return event.getJSONObject("teams").getString(which);
    }

    /** Opens the live list from the home screen and returns the event's row. */
    static View openLiveRow(Main main, JSONObject event) throws Exception {
        AppRun.tap(main.findViewById(R.id.homeLiveBettingButton));
        String home = team(event, "home"), away = team(event, "away");
        AppRun.waitUntil("the event in the live list", () -> row(main, home, away) != null);
        return row(main, home, away);
    }

    /** The digits the scoreboard's flip cards of one team turn to. */
    static String flipScore(View team) {
        ViewGroup cards = team.findViewById(R.id.score);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i).getVisibility() == View.VISIBLE) {
                s.append(((FlipCard) cards.getChildAt(i)).flipTo);
            }
        }
        return s.toString();
    }

    /** Waits (asking the stand-in at most every 300 ms) until the check holds for the event's state in the stand-in. */
    interface Check {
        boolean holds(JSONObject page) throws Exception;
    }

    static void waitForState(String what, int id, Check check) {
        long[] asked = {0};
        JSONObject[] page = {null};
        AppRun.waitUntil(what, () -> {
            try {
                if (System.currentTimeMillis() - asked[0] > 300) {
                    asked[0] = System.currentTimeMillis();
                    page[0] = eventNow(id);
                }
                return check.holds(page[0]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Live list: the live list shows each event's score and 1/X/2 prices; a goal the stand-in pushes changes its row. */
    @Test
    public void liveListFollowsPushedScoresAndOdds() throws Exception {
        Main main = AppRun.start();
        JSONObject event = pickLive(e -> e.optInt("sport_id") != 3 && e.optInt("id") >= 5000);
        int id = event.getInt("id");
        List<String> before = AppRun.texts(openLiveRow(main, event));

        standIn("/_standin/live/score.json", "event_id=" + id + "&team=1");

        String home = team(event, "home"), away = team(event, "away");
        waitForState("the pushed score and price in the row", id, page -> {
            List<String> texts = AppRun.texts(row(main, home, away));
            return texts.contains(score(page)) && homeOdd(page).equals(texts.get(texts.indexOf("1") + 1));
        });
        List<String> after = AppRun.texts(row(main, home, away));
        assertNotEquals(before.get(0), after.get(0));
        assertTrue(main.getEventsManager().webSocketClient.connected());
    }

    /** Live event: one live event: scoreboard, periods table, messages; a pushed score reaches the scoreboard and the table. */
    @Test
    public void liveEventShowsScoreboardPeriodsAndMessages() throws Exception {
        Main main = AppRun.start();
        JSONObject event = pickLive(e -> e.optInt("sport_id") != 3 && e.optInt("id") >= 5000);
        int id = event.getInt("id");
        String home = team(event, "home"), away = team(event, "away");
        openLiveRow(main, event).performClick();
        AppRun.waitUntil("the event page", () -> shown(main, SportsBookEvent.class) != null);
        View page = shown(main, SportsBookEvent.class).getView(), board = page.findViewById(R.id.live_event_header);

        standIn("/_standin/live/score.json", "event_id=" + id + "&team=2");
        waitForState("the scoreboard and the periods table", id, now -> {
            JSONObject total = now.getJSONObject("stats").getJSONObject("total");
            List<String> table = AppRun.texts(page.findViewById(R.id.stats_table));
            int awayRow = table.indexOf(away);
            return flipScore(board.findViewById(R.id.team2)).endsWith(String.valueOf(total.getInt("T2")))
                    && awayRow > 0 && table.get(awayRow - 1).equals(String.valueOf(total.getInt("T1")))
                    && table.get(table.size() - 1).equals(String.valueOf(total.getInt("T2")));
        });
        List<String> table = AppRun.texts(page.findViewById(R.id.stats_table));
        JSONObject periods = eventNow(id).getJSONObject("stats").getJSONObject("p");
        assertTrue(table.toString(), table.containsAll(List.of("1", home, away)) && table.contains(String.valueOf(periods.length())));
        assertEquals(home, ((android.widget.TextView) board.findViewById(R.id.team1).findViewById(R.id.team_name)).getText().toString());

        AppRun.tap(page.findViewById(R.id.tab_stats));
        org.json.JSONArray messages = eventNow(id).getJSONArray("messages");
        String message = messages.getJSONObject(messages.length() - 1).getString("text");
        AppRun.waitUntil("the event's messages", () -> AppRun.texts(page.findViewById(R.id.messages_container)).contains(message));
    }

    /** Live stream: the stream tab asks a guest to log in; after logging in each live event's stream plays as the server gives it: a video address (given, or asked for where it says) in the VideoView, a player in the web view. */
    @Test
    public void liveStreamNeedsLoginThenPlaysTheServersStream() throws Exception {
        Main main = AppRun.start();
        JSONObject event = pickLive(e -> e.optBoolean("has_stream"));
        openLiveRow(main, event).performClick();
        AppRun.waitUntil("the stream tab", () -> shown(main, SportsBookEvent.class) != null && main.findViewById(R.id.tab_stream).isShown());
        AppRun.tap(main.findViewById(R.id.tab_stream));
        View error = main.findViewById(R.id.stream_error);
        AppRun.waitUntil("the login prompt", () -> error.isShown());

        error.findViewById(R.id.stream_error_button).performClick();
        AppRun.logIn(main, "demo", "demo123");
        if (shown(main, SportsBookEvent.class) == null) {
            main.onBackPressed();     // the login screen stays while the biometric offer is open
        }
        AppRun.waitUntil("the event page", () -> shown(main, SportsBookEvent.class) != null);
        JSONObject events = new JSONObject(standIn("/cache/5/lt/preload.json", null)).getJSONObject("events");
        for (Iterator<String> it = events.keys(); it.hasNext(); ) {
            JSONObject e = events.getJSONObject(it.next());
            if (!e.getBoolean("is_live") || !e.getBoolean("has_stream")) {
                continue;
            }
            String home = team(e, "home"), away = team(e, "away");
            main.onBackPressed();
            AppRun.waitUntil("the live list", () -> shown(main, SportsBookEvent.class) == null && row(main, home, away) != null);
            row(main, home, away).performClick();
            AppRun.waitUntil("the event page", () -> shown(main, SportsBookEvent.class) != null);
            View page = shown(main, SportsBookEvent.class).getView();
            AppRun.tap(page.findViewById(R.id.tab_stream));
            android.webkit.WebView web = page.findViewById(R.id.stream_webview);
            String at = "/streams/" + e.getInt("id");
            AppRun.waitUntil("the stream at " + at, () -> (shadowOf((android.widget.VideoView) page.findViewById(R.id.stream_view)).getVideoURIString()
                    + shadowOf(web).getLastLoadedUrl() + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data)).contains(at));
        }
    }
}
