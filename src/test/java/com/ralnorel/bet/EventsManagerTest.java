package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Odd;
import com.ralnorel.bet.event.Stats;

import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** EventsManager's handling of each socket.io push type, fed to its socket's "action" listener as socket.io delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "lt")
public class EventsManagerTest {
    private Main main;
    private EventsManager manager;
    private int batches;
    private final EventsManager.Listener listener = new EventsManager.Listener() {
        @Override
        public void onLiveSports(EventsManager m) {
            batches++;
        }

        @Override
        public void onUpdateEventsStarted(EventsManager m) {
        }

        @Override
        public void onUpdateEventsFinished(EventsManager m) {
        }
    };

    /** A manager built as Main builds one, with its socket to the stand-in open as after a load. */
    @Before
    public void setUp() throws Exception {
        main = AppRun.start();
        manager = new EventsManager(main.getApi(), main.getLanguageManager().getTranslations(), main.getLanguageManager(), main.getBetslipManager(), main);
        manager.startTimer();
        manager.addListener(listener);
    }

    @After
    public void tearDown() {
        manager.stopTimer();
        manager.stopCommandsTimer();
    }

    /** Hands the messages to the socket's "action" listener and waits for the 3 s batch that applies them. */
    private void receive(Object... messages) {
        int before = batches;
        Emitter.Listener action = manager.webSocketClient.listeners("action").get(0);
        for (Object message : messages) {
            action.call(message);
        }
        AppRun.waitUntil("the batch", () -> batches > before && manager.commands.isEmpty());
    }

    private static JSONObject addEvent(int id, int sport, String home, String away) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject translations = sport == 1 ? new JSONObject().put("points", "Points").put("halftime", "HT").put("quarter", "quarter")
                : new JSONObject().put("points", "Games").put("quarter", "set");
        return new JSONObject().put("type", "ADD_EVENT").put("event", new JSONObject().put("id", id).put("sport_id", sport)
                .put("sport_name", sport == 1 ? "basketball" : "tennis").put("sport_title", "Sport " + sport)
                .put("tournament_id", 9900 + sport).put("tournament_name", "Cup").put("country_name", "Land")
                .put("title", home + " - " + away).put("teams", new JSONObject().put("home", home).put("away", away))
                .put("date_start", format.format(new Date(System.currentTimeMillis() - 600000))).put("is_live", true)
                .put("has_three_main_odds", false).put("to_price", true).put("translations", translations));
    }

    private static JSONObject odd(int id, int event, String value, boolean frozen) throws Exception {
        return new JSONObject().put("type", "CHANGE_ODDS").put("data", new JSONObject().put("id", id).put("event_id", event)
                .put("filter_id", 1).put("row_id", 100).put("order_num", 0).put("odd_value", value).put("frozen", frozen)
                .put("odd_code", "ODD_S1").put("team_name", "Home"));
    }

    private static JSONObject score(int t1, int t2) throws Exception {
        return new JSONObject().put("T1", t1).put("T2", t2);
    }

    /**
     * CHANGE_ODDS (as an object or as a JSON string) adds an odd to its event, then updates the same odd in place; a garbled
     * or unknown message changes nothing; DEL_ODDS freezes the odd and drops it from the event and the betslip;
     * CHANGE_ODDS_CNT sets the event's "+n" count.
     */
    @Test
    public void oddPushes() throws Exception {
        receive(addEvent(990001, 1, "Lions", "Tigers"), odd(99000101, 990001, "1.85", false).toString());
        Event event = manager.getEvent(990001);
        Odd odd = manager.getOdd(99000101);
        assertSame(odd, event.getMainFilterOdds(100, 0));
        assertEquals("1.85", odd.value);
        assertFalse(odd.frozen(event));

        receive(odd(99000101, 990001, "2.10", true), "{garbled", new JSONObject().put("type", "NEW_KIND").put("id", 990001));
        assertSame(odd, manager.getOdd(99000101));
        assertEquals("2.10", odd.value);
        assertTrue(odd.frozen(event));

        main.getBetslipManager().addSelection(99000101);
        receive(new JSONObject().put("type", "DEL_ODDS").put("data", new JSONObject().put("id", 99000101).put("event_id", 990001)),
                new JSONObject().put("type", "CHANGE_ODDS_CNT").put("event_id", 990001).put("count", 7));
        assertNull(manager.getOdd(99000101));
        assertNull(event.getMainFilterOdds(100, 0));
        assertFalse(odd.valid());
        assertFalse(main.getBetslipManager().selected(99000101));
        assertEquals(7, event.getCount());
    }

    /**
     * ADD_EVENT lists a new live event; CHANGE_STATS rebuilds its score and periods (basketball: a half column before the
     * third quarter; tennis: the game score, the sets column and the games of each set; a period with "." is an
     * intermission); nothing is taken while a full reload runs; END_EVENT takes the event off the live list; DEL_EVENT
     * drops it.
     */
    @Test
    public void eventPushes() throws Exception {
        receive(addEvent(990002, 1, "Lions", "Tigers"), addEvent(990003, 3, "Player A", "Player B"));
        Event basketball = manager.getEvent(990002), tennis = manager.getEvent(990003);
        assertTrue(manager.getAllLive().containsAll(List.of(basketball, tennis)));

        receive(new JSONObject().put("type", "CHANGE_STATS").put("stats", new JSONObject().put("event_id", 990002).put("period", "3")
                        .put("total", score(55, 52)).put("p", new JSONObject().put("1", score(20, 22)).put("2", score(25, 18)).put("3", score(10, 12)))),
                new JSONObject().put("type", "CHANGE_STATS").put("stats", new JSONObject().put("event_id", 990003).put("period", "2.5")
                        .put("current", score(2, 3)).put("total", score(1, 0)).put("p", new JSONObject().put("1", score(6, 4)).put("2", score(2, 3)))));
        Stats stats = basketball.stats;
        assertEquals("55-52", stats.stats_text);
        assertEquals(List.of("1", "2", "HT", "3", "Points"), stats.periods.getRow(0));
        assertEquals(List.of("20", "25", "45", "10", "55"), stats.periods.getRow(1));
        assertEquals(List.of("22", "18", "40", "12", "52"), stats.periods.getRow(2));
        assertFalse(stats.intermission);
        stats = tennis.stats;
        assertEquals("2-3 (6-4, 2-3)", stats.stats_text);
        assertEquals(List.of("1", "2", "set", "Games"), stats.periods.getRow(0));
        assertEquals(List.of("6", "2", "1", "2"), stats.periods.getRow(1));
        assertEquals("1", stats.team1.getBigScore());
        assertTrue(stats.intermission);

        manager.getingAllLiveEvents = true;
        manager.webSocketClient.listeners("action").get(0).call(new JSONObject().put("type", "END_EVENT").put("id", 990002));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.commands.isEmpty());
        assertFalse(basketball.ended);
        manager.getingAllLiveEvents = false;

        receive(new JSONObject().put("type", "END_EVENT").put("id", 990002), new JSONObject().put("type", "DEL_EVENT").put("id", 990003));
        assertTrue(basketball.ended);
        assertFalse(manager.getAllLive().contains(basketball));
        assertSame(basketball, manager.getEvent(990002));
        assertNull(manager.getEvent(990003));
    }
}
