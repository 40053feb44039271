/*
 * Keeps an in-memory model of live sports, tournaments, events, odds, filters and results built
 * from server JSON, and keeps it current with periodic full reloads plus a socket.io stream of
 * pushed changes. Registered listeners drive the lifecycle: start() moves state from START through
 * INIT, a live-init request that syncs the server clock, to RUNNING, after which
 * updateFromListener loads either one followed event or all live events. A successful load calls
 * startTimer, which creates the periodic reload timer and connects the socket, and the socket
 * joins event rooms. Pushed "action" messages are queued on the main thread and applied in batches
 * every three seconds, and each batch ends with onLiveSports. Removing the last non-null listener
 * stops the timer and closes the socket.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Message;
import com.ralnorel.bet.event.Odd;
import com.ralnorel.bet.event.Periods;
import com.ralnorel.bet.event.Results;
import com.ralnorel.bet.event.Sport;
import com.ralnorel.bet.event.Stats;
import com.ralnorel.bet.event.Team;
import com.ralnorel.bet.event.Tournament;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements LanguageManager.Listener so that a language change restarts the whole load sequence
 * through StartOutside.
 */
public class EventsManager implements LanguageManager.Listener {

    /**
     * Sports keyed by sport id; updateEvent adds missing sports here and in sportsArray together,
     * and DEL_EVENT handling removes emptied sports from both.
     */
    HashMap<Integer, Sport> sports = new HashMap<Integer, Sport>();

    /**
     * Ordered list that every sorted view copies from; updateSports rebuilds it from the server
     * list, while updateEvent appends newly seen sports.
     */
    List<Sport> sportsArray = new ArrayList<Sport>();
    RalnoRelAPI api;
    Translations translations;
    Socket webSocketClient;
    String event;
    /**
     * Created once by startTimer with period Constants.getUpdateLiveBetting(); its listener
     * reloads only while state is RUNNING, and stopTimer stops it and sets it back to null.
     */
    private PeriodicTimer timer;
    /**
     * Weak keys, so registering does not keep a listener alive; the value is the event id that
     * listener follows, or null when it wants all live events, and updateFromListener chooses what
     * to load from these values.
     */
    private final WeakHashMap<Listener, String> listeners = new WeakHashMap<Listener, String>();

    /**
     * Callbacks run for the start and end of a reload and whenever the live sports data has
     * changed.
     */
    interface Listener {
        void onLiveSports(EventsManager eventsManager);
        void onUpdateEventsStarted(EventsManager eventsManager);
        void onUpdateEventsFinished(EventsManager eventsManager);
    }

    /**
     * Estimated server clock in milliseconds. server_time_diff is server minus device time, set
     * whenever a response carries "time" and reused otherwise; for example a server 1500 ms ahead
     * gives a diff of 1500, and updateServerTime then yields device time plus 1500.
     */
    private long server_time = 0;
    private long server_time_diff = 0;

    /**
     * Caps getUpcomingSportsArray at four sports.
     */
    private final long upcoming_sports_max = 4;
    private final long upcoming_events_max = 3;

    /**
     * Values of the "type" field in pushed action messages, dispatched by updateFromChangeMain; a
     * message with any other type changes nothing.
     */
    final String CHANGE_STATS = "CHANGE_STATS";
    final String CHANGE_ODDS_CNT = "CHANGE_ODDS_CNT";
    final String CHANGE_ODDS = "CHANGE_ODDS";
    final String DEL_ODDS = "DEL_ODDS";
    final String ADD_EVENT = "ADD_EVENT";
    final String DEL_EVENT = "DEL_EVENT";
    final String END_EVENT = "END_EVENT";

    /**
     * Queue of pushed change messages; entries are appended on the main thread and drained, under
     * a lock on this list, by commandsTimerListener.
     */
    final List<JSONObject> commands = new ArrayList<JSONObject>();

    /**
     * Load states: START requests live init, INIT means that request is in flight, RUNNING allows
     * reloads.
     */
    final int START = 0;
    final int INIT = 1;
    final int RUNNING = 2;
    final int STOPPED = 4;

    /**
     * Starts as STOPPED, in which start() returns at once, so StartOutside has to run before
     * start() does any loading.
     */
    int state = STOPPED;

    /**
     * Loads one event: records it as the current event, notifies listeners, then requests it. On
     * success the data is parsed, onLiveSports fires, startTimer creates the timer and connects or
     * re-joins the socket for this.event, the reload flag is cleared and onUpdateEventsFinished
     * fires. On error only the flag is cleared and the finished callback sent, so no timer or
     * socket is started.
     */
    void loadLiveEvent(String event) {
        this.event = event;
        onUpdateEventsStarted();

        api.getLiveEventNew(event, new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject result) {
                // A parse failure is only logged, so the timer and socket still start and
                // listeners still receive the finished callback.
                try {
                    updateFromLiveEvent(result, translations);
                    onLiveSportsFinished();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                startTimer();
                getingAllLiveEvents = false;
                onUpdateEventsFinished();
            }

            @Override
            public void onError(Response response) {
                getingAllLiveEvents = false;
                onUpdateEventsFinished();
            }
        });
    }

    /**
     * True while a full reload is in flight; pushed changes are dropped and updateFromListener
     * does nothing while it is set, since the snapshot being loaded rebuilds the event maps.
     */
    boolean getingAllLiveEvents = false;
    /**
     * Exists only while queued commands remain; created with a 3000 ms period by
     * startCommandsTimer and stopped by the first tick that finds the queue empty.
     */
    private PeriodicTimer commandsTimer;

    /**
     * Odds and filters keyed by id; updateOddsNew swaps in fresh maps, while pushed changes and
     * featured slides edit these maps in place.
     */
    HashMap<Integer, Filter> filtersList = new HashMap<Integer, Filter>();
    HashMap<Integer, Odd> oddsList = new HashMap<Integer, Odd>();
    HashMap<Integer, Event> eventsList = new HashMap<Integer, Event>();
    /**
     * Translations object per sport id, passed to EventParser.parsePeriod when building period
     * titles.
     */
    HashMap<Integer, JSONObject> sportsTranslations = new HashMap<Integer, JSONObject>();

    JSONObject getSportTranslation(int id) {
        return sportsTranslations.get(id);
    }

    /**
     * Results per event id; updateResults clears it, updateResult stores new entries, and
     * CHANGE_STATS updates existing ones in place.
     */
    HashMap<Integer, Results> results = new HashMap<Integer, Results>();

    Results getResults(int id) {
        return results.get(id);
    }

    /**
     * Builds the room name "e:" + franchise + ":" + event; leaveCommand builds the identical
     * string, so a room is left under the same name it was joined with.
     */
    String joinCommand(String event) {
        return String.format("e:%s:%s", api.getServerFranchise(), event);
    }

    String leaveCommand(String event) {
        return String.format("e:%s:%s", api.getServerFranchise(), event);
    }

    /**
     * With a current event only that event's room is joined; otherwise rooms -1 and 0 are joined,
     * the same pair that removeListener leaves for an all-events listener.
     */
    void updateSocket() {
        if (event != null && event.length() > 0) {
            webSocketClient.emit("join", joinCommand(event));
        } else {
            webSocketClient.emit("join", joinCommand(String.valueOf(-1)));
            webSocketClient.emit("join", joinCommand(String.valueOf(0)));
        }
    }

    private Context context;

    /**
     * When the socket is already connected this only re-joins rooms. Otherwise it builds a new
     * client from api.getWebSocketLiveServer(); a malformed URI is logged and leaves no socket.
     * The transport, connect, disconnect and action handlers are all registered before connect(),
     * so the first connect already triggers the room joins.
     */
    private void connectWebSocket() {
        if (webSocketClient != null && webSocketClient.connected()) {
            updateSocket();
            return;
        }
        URI uri;
        try {
            uri = new URI(api.getWebSocketLiveServer());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = IO.socket(uri);

        webSocketClient.io().on("transport", new EventTransportListener(RalnoRelAPI.getUserAgent(context)));

        webSocketClient.on("connect", new EventConnectListener(this));

        webSocketClient.on("disconnect", new EventDisconnectListener());

        // The payload may arrive as a JSONObject or as JSON text; both reach updateFromChange, and
        // any other type or a parse failure is dropped.
        webSocketClient.on("action", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                if (data.length > 0) {
                    try {
                        if (data[0] instanceof JSONObject) {
                            final JSONObject jsonData = (JSONObject) data[0];
                            updateFromChange(jsonData);
                        } else if (data[0] instanceof String) {
                            final String tmpData = ((String) data[0]);
                            JSONTokener tokener = new JSONTokener(tmpData);
                            JSONObject jsonData = new JSONObject(tokener);
                            updateFromChange(jsonData);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        webSocketClient.connect();
    }

    /**
     * Called on the socket's thread; posting to the main looper keeps both the commands list and
     * the commands timer on the main thread. Changes that arrive during a full reload are
     * discarded rather than queued.
     */
    void updateFromChange(final JSONObject data) {
        if (getingAllLiveEvents) return;
        synchronized (commands) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    commands.add(data);
                    startCommandsTimer();
                }
            });
        }
    }

    /**
     * Applies queued changes in arrival order, empties the queue, rebuilds tournaments for every
     * sport once, and notifies onLiveSports once for the whole batch instead of once per message.
     */
    void updateFromCommnads() {
        for (JSONObject json : commands) {
            updateFromChangeMain(json);
        }

        commands.clear();

        for (Sport sport : sports.values()) {
            sport.updateTournamentFromEvents(this);
        }

        onLiveSportsFinished();
    }

    /**
     * Moves server_time forward using the stored offset without contacting the server.
     */
    void updateServerTime() {
        server_time = System.currentTimeMillis() + server_time_diff;
    }

    /**
     * Refreshes server_time first so that events added by this message are timed against the
     * current estimate. Payloads sit under different keys per type: "data" for odd changes and
     * deletions, "stats" for statistics and "event" for new events, while count, delete and end
     * messages read their ids from the top level.
     */
    void updateFromChangeMain(JSONObject data) {
        updateServerTime();
        String type = data.optString("type");

        if (CHANGE_ODDS.equals(type)) {
            updateFromChangeOdd(data.optJSONObject("data"));
        } else if (CHANGE_ODDS_CNT.equals(type)) {
            updateFromChangeOddsCount(data);
        } else if (CHANGE_STATS.equals(type)) {
            updateFromChangeStats(data.optJSONObject("stats"));
        } else if (DEL_ODDS.equals(type)) {
            updateFromChangeOddDelete(data.optJSONObject("data"));
        } else if (ADD_EVENT.equals(type)) {
            updateFromChangeAddEvent(data.optJSONObject("event"));
        } else if (DEL_EVENT.equals(type)) {
            updateFromChangeDeleteEvent(data);
        } else if (END_EVENT.equals(type)) {
            updateFromChangeEndEvent(data);
        }
    }

    /**
     * Only flags the event as ended; it stays in eventsList and in its sport until a DEL_EVENT
     * arrives.
     */
    void updateFromChangeEndEvent(JSONObject data) {
        int event_id = data.optInt("id");
        Event event = getEvent(event_id);
        if (event != null) {
            event.ended = true;
        }
    }

    /**
     * An unknown id changes nothing. The event is removed from every sport, and a sport left with
     * no events is dropped through the iterator, which is what allows removal from the map while
     * looping, and also from sportsArray.
     */
    void updateFromChangeDeleteEvent(JSONObject data) {
        int event_id = data.optInt("id");

        Event event = eventsList.remove(event_id);

        if (event != null) {
            for (Iterator<Sport> it = sports.values().iterator(); it.hasNext(); ) {
                Sport sport = it.next();
                sport.removeEvent(event);
                if (sport.getEventsCount() == 0) {
                    it.remove();
                    sportsArray.remove(sport);
                }
            }
        }
    }

    /**
     * A pushed new event goes through the same updateEvent path as a full load, so a previously
     * unseen sport or tournament is created on the fly.
     */
    void updateFromChangeAddEvent(JSONObject data) {
        String language = api.getLanguage();
        try {
            updateEvent(data, language, server_time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An odd that is not in oddsList is ignored. A known one is marked frozen and deleted, dropped
     * from oddsList, removed from the betslip by its id, and removed from filter 0 of its event
     * when that event is known.
     */
    void updateFromChangeOddDelete(JSONObject data) {
        int id = data.optInt("id");
        int eventId = data.optInt("event_id");

        Odd odd = getOdd(id);
        if (odd != null) {
            odd.setFrozen(true, true);

            oddsList.remove(id);

            betslipManager.removeSelection(odd.id);

            Event event = getEvent(eventId);
            if (event != null) {
                event.removeFilterOdds(0, id);
            }
        }
    }

    /**
     * updateFromOdd creates the odd when its id is new and otherwise updates the existing object.
     */
    void updateFromChangeOdd(JSONObject data) {
        String language = api.getLanguage();
        try {
            updateFromOdd(data, language);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Existing Results are updated in place; unlike updateResult this never creates a Results
     * entry for an event that has none yet.
     */
    void updateFromChangeStats(JSONObject data) {
        int id = data.optInt("event_id");

        Results result = getResults(id);
        if (result != null) {
            result.update(data);
        }

        Event event = getEvent(id);
        if (event != null) {
            updateStats(event, data);
        }
    }

    /**
     * A message without "count" sets the count to 0.
     */
    void updateFromChangeOddsCount(JSONObject data) {
        int event_id = data.optInt("event_id");

        Event event = getEvent(event_id);
        if (event != null) {
            event.setCount(data.optInt("count", 0));
        }
    }

    /**
     * Requests nothing from the server; it only notifies listeners when sports are already loaded.
     */
    void loadSports() {
        loadSport(0);
    }

    /**
     * Stops the reload timer and closes the socket; state, the command queue and its timer are
     * left untouched.
     */
    public void stop() {
        stopTimer();
    }

    void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    /**
     * The timer is created only once, but connectWebSocket runs on every call, either re-joining
     * rooms on an open socket or opening a new one.
     */
    void startTimer() {
        if (timer == null) {
            timer = new PeriodicTimer(Constants.getUpdateLiveBetting(), startTimerListener);
        }
        connectWebSocket();
    }

    /**
     * Creates the timer only when absent, so every message arriving within one window lands in the
     * same batch.
     */
    void startCommandsTimer() {
        if (commandsTimer == null) {
            commandsTimer = new PeriodicTimer(3000, commandsTimerListener);
        }
    }

    void stopCommandsTimer() {
        if (commandsTimer != null) {
            commandsTimer.stop();
            commandsTimer = null;
        }
    }

    /**
     * Each tick reloads only in RUNNING, so ticks during INIT or after a restart to START do
     * nothing.
     */
    PeriodicTimer.Listener startTimerListener = new PeriodicTimer.Listener() {
        @Override
        public void start() {
            if (state == RUNNING) {
                updateFromListener();
            }
        }
    };

    /**
     * A tick with queued messages applies them; the next tick that finds the queue empty stops the
     * timer, so it keeps running until one tick passes with no new message.
     */
    PeriodicTimer.Listener commandsTimerListener = new PeriodicTimer.Listener() {
        @Override
        public void start() {
            synchronized (commands) {
                if (commands.size() > 0) {
                    updateFromCommnads();
                } else {
                    stopCommandsTimer();
                }
            }
        }
    };

    /**
     * For sport 0 or the stream sport, listeners are notified as soon as any sport exists; for
     * another sport only when it has events. When neither holds, nothing happens and nothing is
     * requested.
     */
    void loadSport(int sport) {
        if ((sport == 0 || sport == SportInfo.STREAM)
                && sports.size() > 0) {
            onLiveSportsFinished();
            return;
        }

        if (hasSportEvents(sport)) {
            onLiveSportsFinished();
        }
    }

    /**
     * Ignored while a reload is already running. Clearing event makes the later socket join use
     * the all-events rooms. Here the flag is cleared before startTimer, and on error the timer is
     * not started.
     */
    void loadSportsFromServer() {
        if (getingAllLiveEvents) return;
        event = null;
        getingAllLiveEvents = true;
        onUpdateEventsStarted();

        api.getAllLiveEventsNew(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    updateNew(result, translations);
                    onLiveSportsFinished();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                getingAllLiveEvents = false;
                startTimer();
                onUpdateEventsFinished();
            }

            @Override
            public void onError(Response response) {
                getingAllLiveEvents = false;
                onUpdateEventsFinished();
            }
        });
    }

    /**
     * Iterates only listeners the weak map still holds.
     */
    void onUpdateEventsStarted() {
        for (Listener listener : listeners.keySet()) {
            listener.onUpdateEventsStarted(this);
        }
    }

    void onUpdateEventsFinished() {
        for (Listener listener : listeners.keySet()) {
            listener.onUpdateEventsFinished(this);
        }
    }

    void onLiveSportsFinished() {
        for (Listener listener : listeners.keySet()) {
            listener.onLiveSports(this);
        }
    }

    /**
     * Records the followed event and makes it current. start() always runs for a non-null
     * listener, and in RUNNING it reloads for the first non-null event found among the stored
     * listener values.
     */
    void addListener(Listener listener, String event) {
        this.event = event;
        listeners.put(listener, event);
        if (listener != null) {
            if (getingAllLiveEvents) {
                listener.onUpdateEventsStarted(this);
            }
            start();
        }
    }

    /**
     * For an all-events listener: if a reload is running it only gets the start notice; otherwise
     * non-tablet devices call start() and the listener gets onLiveSports with the data already
     * held. When it is the only entry start() runs again; in RUNNING the second full reload
     * returns early because the first one has set getingAllLiveEvents.
     */
    void addListener(Listener listener) {
        event = null;
        listeners.put(listener, null);
        if (listener != null) {
            if (getingAllLiveEvents) {
                listener.onUpdateEventsStarted(this);
            } else {
                if (!Constants.TABLET) {
                    start();
                }
                listener.onLiveSports(this);
            }
            if (listeners.size() == 1) {
                start();
            }
        }
    }

    /**
     * Sends a leave only over a connected socket; otherwise nothing is sent.
     */
    void leave(String event) {
        if (webSocketClient != null && webSocketClient.connected()) {
            webSocketClient.emit("leave", leaveCommand(event));
        }
    }

    /**
     * Removing an event listener clears the current event if it matches ignoring case, leaves that
     * room, then reloads for the remaining listeners. Removing an all-events or unknown listener
     * leaves rooms -1 and 0. The timer and socket stop when the map is empty or holds only a null
     * key.
     */
    void removeListener(Listener listener) {
        String event = listeners.remove(listener);
        if (event != null && event.length() > 0) {
            if (this.event != null && this.event.equalsIgnoreCase(event)) {
                this.event = null;
            }
            leave(event);
            updateFromListener();
        } else {
            leave(String.valueOf(-1));
            leave(String.valueOf(0));
        }

        if (listeners.size() == 0) {
            stopTimer();
        } else {
            boolean hasListener = false;
            for (Listener listen : listeners.keySet()) {
                if (listen != null) {
                    hasListener = true;
                }
            }
            if (!hasListener) {
                stopTimer();
            }
        }
    }

    /**
     * An unknown sport id counts as having no events.
     */
    public boolean hasSportEvents(int sport) {
        Sport s = sports.get(sport);
        return s == null ? false : s.getEventsCount() > 0;
    }

    /**
     * Only stores dependencies and registers for language changes; state stays STOPPED until
     * StartOutside runs.
     */
    EventsManager(RalnoRelAPI api, Translations translations, LanguageManager langManager, BetslipManager betslipManager, Context context) {
        this.betslipManager = betslipManager;
        this.api = api;
        this.translations = translations;
        langManager.addListener(this);

        this.context = context;
    }

    /**
     * Clears only the sport collections; events, odds, filters and results remain in their maps.
     */
    public void clear() {
        sports.clear();
        sportsArray.clear();
    }

    /**
     * Rebuilds sportsArray in server order but reuses Sport objects already in the map, so their
     * tournaments survive. Sports missing from this list stay in the map yet drop out of
     * sportsArray, the stream sport is skipped when the stream mask is 0, and a malformed entry is
     * skipped.
     */
    public void updateSports(JSONArray json, RalnoRelAPI api) throws Exception {
        sportsArray.clear();

        int count = json.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject obj = json.getJSONObject(i);
                int id = obj.getInt("id");
                String name = obj.getString("title");
                if (api.getStreamMask() == 0 && id == SportInfo.STREAM) continue;

                Sport sport = sports.get(id);
                if (sport == null) sport = new Sport();

                sport.id = id;
                sport.name = name;
                sport.sport_name = obj.optString("name");
                sport.translations = obj.optJSONObject("translations");

                sportsTranslations.put(id, sport.translations);

                sports.put(id, sport);
                sportsArray.add(sport);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True as soon as one event in eventsList passes showStream for the current stream mask.
     */
    boolean hasAnyWithStream() {
        int mask = api.getStreamMask();
        for (Event event : eventsList.values()) {
            if (event.showStream(mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasAnyWithStream but also requires the event to have started.
     */
    boolean hasAnyWithStreamStarted() {
        int mask = api.getStreamMask();
        for (Event event : eventsList.values()) {
            if (event.showStream(mask) && event.isStarted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the requested sport when known, even if it has no events; otherwise the first
     * upcoming sport, or null when none exists.
     */
    Sport getUpcomingSport(int sportId) {
        Sport sport = sports.get(sportId);
        if (sport != null) {
            return sport;
        }
        List<Sport> sportList = getUpcomingSportsArray();
        if (sportList.size() > 0) {
            return sportList.get(0);
        }
        return null;
    }

    /**
     * Walks the started sports in ascending id and keeps those with events, stopping at four; for
     * example ids 1 to 6, all with events, give 1, 2, 3 and 4.
     */
    List<Sport> getUpcomingSportsArray() {
        ArrayList<Sport> result = new ArrayList<Sport>();
        List<Sport> sorted = getSortedSportsArray();
        for (Sport sport : sorted) {
            if (sport.getEventsCount() > 0) result.add(sport);
            if (result.size() >= upcoming_sports_max) break;
        }
        return result;
    }

    /**
     * Copies sportsArray so the shared list is not reordered, drops sports without a started
     * event, and orders the rest by ascending id.
     */
    List<Sport> getSortedSportsArray() {
        ArrayList<Sport> all = new ArrayList<Sport>(sportsArray);
        for (final Iterator<Sport> it = all.iterator(); it.hasNext(); ) {
            final Sport next = it.next();
            if (!next.hasAnyStarted(this)) {
                it.remove();
            }
        }
        Collections.sort(all, new Comparator<Sport>() {
            @Override
            public int compare(Sport lhs, Sport rhs) {
                return lhs.id - rhs.id;
            }
        });
        return all;
    }

    /**
     * Sports whose getBest() is null sort before all others; two such sports compare equal, and
     * the rest are ordered by Event.compareTo on their best events.
     */
    List<Sport> getSortedSportsArrayByMaxAmountUpcoming() {
        List<Sport> all = new ArrayList<Sport>(sportsArray);
        for (final Iterator<Sport> it = all.iterator(); it.hasNext(); ) {
            final Sport next = it.next();
            if (!next.hasAnyStarted(this)) {
                it.remove();
            }
        }
        Collections.sort(all, new Comparator<Sport>() {
            @Override
            public int compare(Sport lhs, Sport rhs) {
                Event event1 = lhs.getBest();
                Event event2 = rhs.getBest();
                if (event1 == null && event2 != null) {
                    return -1;
                }
                if (event1 != null && event2 == null) {
                    return 1;
                }
                if (event1 == null && event2 == null) {
                    return 0;
                }
                return event1.compareTo(event2);
            }
        });
        return all;
    }

    /**
     * Keeps sports that report hasAny and orders them by ascending id.
     */
    List<Sport> getSortedSportsArrayByMaxAmount() {
        List<Sport> all = new ArrayList<Sport>(sportsArray);
        for (final Iterator<Sport> it = all.iterator(); it.hasNext(); ) {
            final Sport next = it.next();
            if (!next.hasAny(this)) {
                it.remove();
            }
        }
        Collections.sort(all, new Comparator<Sport>() {
            @Override
            public int compare(Sport lhs, Sport rhs) {
                return lhs.id - rhs.id;
            }
        });
        return all;
    }

    /**
     * Computes rank and oldest on each kept Sport object before sorting; the comparator itself
     * reads only getBest(), with null best events first.
     */
    List<Sport> getSortedSportsArrayByMaxAndRankAmount() {
        List<Sport> all = new ArrayList<Sport>(sportsArray);
        for (final Iterator<Sport> it = all.iterator(); it.hasNext(); ) {
            final Sport next = it.next();
            if (!next.hasAny(this)) {
                it.remove();
                continue;
            }
            next.rank = next.countBestRank();
            next.oldest = next.countBestStart(this);
        }
        Collections.sort(all, new Comparator<Sport>() {
            @Override
            public int compare(Sport lhs, Sport rhs) {
                Event event1 = lhs.getBest();
                Event event2 = rhs.getBest();
                if (event1 == null && event2 != null) {
                    return -1;
                }
                if (event1 != null && event2 == null) {
                    return 1;
                }
                if (event1 == null && event2 == null) {
                    return 0;
                }
                return event1.compareTo(event2);
            }
        });
        return all;
    }

    public Sport getSport(int sport) {
        return sports.get(sport);
    }

    BetslipManager betslipManager;

    /**
     * Builds one flat list: first the started events with a stream from every sport, then, only
     * when rankSort is set, the not-yet-started streamed events from every sport, so all started
     * entries come before any upcoming one.
     */
    public ArrayList<Object> getAllLiveSteamOnly(final int mask, boolean rankSort) {
        final ArrayList<Object> res = new ArrayList<Object>();
        List<Sport> sorted = getSortedSportsArrayByMaxAmount();
        for (Sport sport : sorted) {
            sport.addToArray(res, true, new Event.EventMatcher() {
                @Override
                public boolean match(Event event) {
                    return event.started && event.showStream(mask);
                }
            });
        }
        if (rankSort) {
            for (Sport sport : sorted) {
                sport.addToArray(res, true, new Event.EventMatcher() {
                    @Override
                    public boolean match(Event event) {
                        return !event.started && event.showStream(mask);
                    }
                });
            }
        }
        return res;
    }

    /**
     * Flat list of Sport headers, each followed by its items: the live pass covers all sports
     * before the soon pass, so a sport can appear twice as a header, and a sport with no items in
     * a pass gets no header there.
     */
    public ArrayList<Object> getAllLive() {
        ArrayList<Object> res = new ArrayList<Object>();
        List<Sport> sorted = getSortedSportsArrayByMaxAmount();
        for (Sport sport : sorted) {
            List<?> list = sport.createArrayOnlyLive();
            if (list.size() > 0) {
                res.add(sport);
                res.addAll(list);
            }
        }
        for (Sport sport : sorted) {
            List<?> list = sport.createArrayOnlySoon();
            if (list.size() > 0) {
                res.add(sport);
                res.addAll(list);
            }
        }

        return res;
    }

    /**
     * Parses "info" into the event, then empties that event's own odds list so the following odds
     * rebuild it. Messages are replaced, or set to null when absent or empty, and stats are
     * applied to the event and stored in results. Other events in eventsList are kept, but the
     * global odd and filter maps are replaced when "odds" is present.
     */
    public void updateFromLiveEvent(JSONObject json, Translations translations) throws Exception {

        final JSONObject info = json.optJSONObject("info");
        if (info != null) {
            String language = api.getLanguage();
            try {
                updateEvent(info, language, server_time);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Event event = getEvent(info.optInt("id"));

            if (event != null) {
                event.oddsList.clear();

                JSONArray messages = json.optJSONArray("messages");
                if (messages != null && messages.length() > 0) {
                    ArrayList<Message> list = new ArrayList<Message>();
                    for (int i = 0; i < messages.length(); i++) {
                        Message message = new Message();
                        message.update(messages.getJSONObject(i), language);
                        list.add(message);
                    }
                    event.messages = list;
                } else {
                    event.messages = null;
                }
            }

            if (json.has("stats") && event != null) {
                updateStats(event, json.optJSONObject("stats"));
                updateResult(json.optJSONObject("stats"));
            }
        }

        if (json.has("odds")) {
            updateOddsNew(json.optJSONObject("odds"));
        }

        for (Sport sport : sports.values()) {
            sport.updateTournamentFromEvents(this);
        }
    }

    /**
     * Builds a new Stats each call and assigns it only at the end, so an exception anywhere leaves
     * the previous stats on the event. Team names come from the sport, falling back to the event's
     * home and away text when empty. Set sports read the score from "current", other sports from
     * "total".
     */
    void updateStats(Event event, JSONObject json) {

        try {
            api.getLanguage();
            int sport_id = event.sportId();
            Sport sport = getSport(sport_id);

            Stats stats = new Stats();
            Team team1 = new Team();

            // A period string containing a dot marks an intermission.
            stats.intermission = json.optString("period", "").contains(".");

            JSONObject statistic = json.optJSONObject("statistic");

            if (statistic != null) {
                stats.showScoreCenter = statistic.optBoolean("show") ? true : false;
            } else {
                stats.showScoreCenter = false;
            }

            team1.name = sport != null ? sport.getFirstTeamName() : "";
            if (team1.name.isEmpty()) {
                team1.name = event.homeText;
            }
            team1.title = event.homeTeam();

            stats.team1 = team1;

            Team team2 = new Team();
            team2.name = sport != null ? sport.getSecondTeamName() : "";
            if (team2.name.isEmpty()) {
                team2.name = event.awayText;
            }
            team2.title = event.awayTeam();

            stats.team2 = team2;

            stats.active = json.optInt("active_team");
            boolean hasScore = false;
            if (SportInfo.setsSport(sport_id)) {
                if (!json.isNull("current")) {
                    JSONObject score = json.optJSONObject("current");
                    team1.score = score.optString("T1");
                    team2.score = score.optString("T2");
                    hasScore = true;
                }
            } else {
                if (!json.isNull("total")) {
                    JSONObject score = json.optJSONObject("total");
                    team1.score = score.optString("T1");
                    team2.score = score.optString("T2");
                    hasScore = true;
                }
            }

            stats.time = json.optString("time");

            JSONObject calcTime = json.optJSONObject("calcTime");

            String statsText = "";

            // A running timer is produced only when calcTime is present and the sport keeps active
            // time; otherwise the timer is null.
            if (calcTime != null && SportInfo.hasActiveTime(event.sportId())) {
                stats.timer = Parser.parseTimer(calcTime, sport_id, server_time);
            } else {
                stats.timer = null;
            }

            stats.periodTitle = EventParser.parsePeriod(sport_id, sport.sport_name, getSportTranslation(sport_id), json);

            Periods periods = new Periods();

            boolean scoreNotSetInStats = SportInfo.showTotalsInStats(event.sportId());
            boolean addPeriodsScore = SportInfo.addStats(event.sportId());
            boolean lastIsTotal = SportInfo.lastPeriodAsTotals(event.sportId());

            StringBuilder scorePeriods = new StringBuilder();

            // Periods are read under keys "1" to count, and a missing key is skipped. Basketball
            // inserts a HALF column before the third period with the running totals so far; for
            // example periods 20-18 and 25-22 give a half column of 45-40.
            JSONObject p = json.optJSONObject("p");
            int count = p == null ? 0 : p.length();
            int score1 = 0;
            int score2 = 0;
            if (p != null) {
                for (int i = 0; i < count; i++) {
                    if (sport_id == SportInfo.BASKETBALL && i == 2) {
                        String name = sport == null ? "HALF" : sport.getHaltTimeName();
                        periods.addColumn(name, Integer.toString(score1), Integer.toString(score2), Periods.HALF);
                    }
                    String period = Integer.toString(i + 1);
                    JSONObject score = p.optJSONObject(period);
                    if (score != null) {
                        int score_cur1 = score.optInt("T1");
                        int score_cur2 = score.optInt("T2");
                        score1 += score_cur1;
                        score2 += score_cur2;

                        periods.addColumn(period, score.optString("T1"), score.optString("T2"), Periods.SIMPLE);
                        // With addPeriodsScore the text lists running totals, otherwise each
                        // period's own score: periods 1-0 and 2-1 give "1-0, 3-1" or "1-0, 2-1".
                        // With lastIsTotal the last period becomes statsText instead of joining
                        // the list.
                        if (!scoreNotSetInStats) {
                            if (lastIsTotal && i + 1 == count) {
                                statsText = String.format("%s-%s", score.optString("T1"), score.optString("T2"));
                            } else {
                                if (scorePeriods.length() > 0) {
                                    scorePeriods.append(", ");
                                }
                                if (addPeriodsScore) {
                                    scorePeriods.append(String.format("%d-%d", score1, score2));
                                } else {
                                    scorePeriods.append(String.format("%s-%s", score.optString("T1"), score.optString("T2")));
                                }
                            }
                        }
                    }
                }

                stats.periods = periods;
            }

            // Set sports also add a column with the set count from "total" and copy it into each
            // team's bigScore.
            if (SportInfo.setsSport(sport_id) && !json.isNull("total")) {
                String name = sport == null ? "SETS" : sport.getQuoterPeriodName();
                JSONObject score = json.optJSONObject("total");
                periods.addColumn(name, score.optString("T1"), score.optString("T2"), Periods.SET);
                team1.bigScore = score.optString("T1");
                team2.bigScore = score.optString("T2");
            }

            // The TOTAL column uses the score read earlier; statsText is taken from it unless the
            // last period already supplied the total.
            if (hasScore) {
                periods.addColumn(sport == null ? "TOTAL" : sport.getPointsName(), team1.score, team2.score, Periods.TOTAL);
                stats.periods = periods;

                if (!lastIsTotal) {
                    statsText = String.format("%s-%s", team1.score, team2.score);
                }
            }

            // Worked case: total 3-1 with periods 1-0 and 2-1 and running totals gives "3-1 (1-0,
            // 3-1)"; with no period text only statsText remains, which may be empty.
            stats.stats_text = scorePeriods.length() > 0
                    ? String.format("%s (%s)", statsText, scorePeriods.toString()) : statsText;

            event.stats = stats;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getServerTime() {
        return server_time;
    }

    Event getEvent(int id) {
        return eventsList.get(id);
    }

    Odd getOdd(int id) {
        return oddsList.get(id);
    }

    /**
     * Only a known event gets a result; a fresh Results is stored both on the event and in the
     * results map.
     */
    private void updateResult(JSONObject json) throws Exception {
        int id = json.optInt("event_id");
        Event event = getEvent(id);
        if (event != null) {
            Results result = new Results();
            result.update(json);
            event.results = result;

            results.put(id, result);
        }
    }

    /**
     * Clears all stored results before reading, so events missing from this snapshot lose their
     * result; each object value refreshes its event's stats when the event is known, and a bad
     * entry is logged and skipped.
     */
    private void updateResults(JSONObject json) throws Exception {

        results.clear();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = json.get(key);

            if (item instanceof JSONObject) {
                try {
                    JSONObject obj = json.getJSONObject(key);

                    final int event = obj.optInt("event_id");
                    Event ev = getEvent(event);

                    if (ev != null) {
                        updateStats(ev, obj);
                    }

                    updateResult(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds or creates the odd by id and refreshes its fields. A filter is created once per filter
     * id from the first odd that names it, with order defaulting to the filter id. Event-derived
     * fields are copied and the odd attached to its event only on creation and only when the event
     * is already known, so a later update never attaches an existing odd.
     */
    private void updateFromOdd(JSONObject json, String language) throws Exception {

        int id = json.optInt("id");
        boolean isNew = false;

        Odd odd = getOdd(id);

        if (odd == null) {
            odd = new Odd();
            odd.id = id;
            oddsList.put(id, odd);
            isNew = true;
        }

        updateOdd(odd, json, language);

        Filter filter = filtersList.get(odd.filter);
        if (filter == null) {
            filter = new Filter();

            filter.id = odd.filter;
            filter.group = odd.group;
            filter.name = Parser.parseString(json, "filter_names", language);
            filter.order = json.optInt("filter_order_num", odd.filter);

            filtersList.put(filter.id, filter);
        }

        Event event = getEvent(odd.event);
        if (event != null && isNew) {
            odd.live = event.live;
            if (event.outright) {
                odd.tournament_title = event.tournament_title;
            } else {
                odd.event_title = event.getTitle();
            }

            event.addOdd(odd);
        }
    }

    /**
     * Missing integer fields become 0, except player_team, which becomes -1; the code comes from
     * "odd_code" with "code" as the fallback.
     */
    public static void updateOdd(Odd odd, JSONObject json, String language) {
        odd.event = json.optInt("event_id");
        odd.filter = json.optInt("filter_id");
        odd.group = json.optInt("union_id");
        odd.order = json.optInt("order_num");
        odd.row_id = json.optInt("row_id");
        odd.setValue(json.optString("odd_value"));
        odd.additional = json.optString("additional_value");
        odd.additionalRaw = json.optDouble("additional_value_raw", 0.0);
        odd.setFrozen(json.optBoolean("frozen"), json.optBoolean("deleted"));
        odd.player_team = json.optInt("player_team", -1);
        odd.team_players_id = json.optInt("team_players_id");
        odd.team_players_order_id = json.optInt("team_players_order_id", 0);
        odd.odd_order_id = json.optInt("odd_order_id");
        odd.team_name = Parser.parseString(json, "team_name", language);
        odd.team_name2 = Parser.parseString(json, "team_name2", language);
        odd.team_player_1_name = Parser.parseString(json, "team_player_1_name", language);
        odd.team_player_2_name = Parser.parseString(json, "team_player_2_name", language);
        odd.filter_name = Parser.parseString(json, "filter_names", language);
        odd.variation_name = Parser.parseString(json, "variation_name", language);
        odd.tag_titles = Parser.parseString(json, "tag_titles", language);
        odd.variation_id = json.optInt("variation_id");

        odd.setCode(json.optString("odd_code", json.optString("code")));
        // Applies to the players group filter when the code carries the ODD_HND_PLR_ prefix, which
        // orderFrom reports with a value other than -1.
        if (odd.filter == Filter.PlayersGroupFilter
            && odd.orderFrom(odd.code, "ODD_HND_PLR_") != -1) {
            odd.row_id = json.optInt("team_players_order_id");// player handicap odds use the player order as row
        }
    }

    /**
     * Swaps in new maps rather than clearing, so every odd and filter not in this snapshot is
     * dropped; entries that fail to parse are logged and skipped, and tournaments are rebuilt
     * afterwards.
     */
    private void updateOddsNew(JSONObject json) throws Exception {
        oddsList = new HashMap<Integer, Odd>();
        filtersList = new HashMap<Integer, Filter>();

        Iterator<String> keys = json.keys();

        String language = api.getLanguage();

        while (keys.hasNext()) {
            String key = keys.next();
            Object item = json.get(key);

            if (item instanceof JSONObject) {
                try {
                    JSONObject obj = json.getJSONObject(key);
                    updateFromOdd(obj, language);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        for (Sport sport : sports.values()) {
            sport.updateTournamentFromEvents(this);
        }
    }

    /**
     * A missing sport is created unless it is the stream sport while the stream mask is 0. In that
     * case sport stays null, the tournament lookup fails inside the try, and the event is skipped
     * with a logged trace. The event is registered as active in its tournament and sport and
     * stored in eventsList.
     */
    private void updateEvent(JSONObject e, String language, long server_time) throws Exception {
        try {
            int sportId = e.getInt("sport_id");
            Sport sport = getSport(sportId);
            if (sport == null && (api.getStreamMask() != 0 || sportId != SportInfo.STREAM)) {
                sport = new Sport();
                sport.id = sportId;
                sport.sport_name = Parser.parseString(e, "sport_name", language);
                sport.name = Parser.parseString(e, "sport_title", language);
                sport.translations = e.optJSONObject("translations");

                sportsTranslations.put(sportId, sport.translations);

                sports.put(sportId, sport);
                sportsArray.add(sport);
            }

            int tournamentId = e.getInt("tournament_id");
            String tournamentName = Parser.parseString(e, "tournament_name", language);
            String tournamentCountry = Parser.parseString(e, "country_name", language);
            // An explicit JSON null country gives an empty country instead of whatever the parser
            // returns for it.
            if (e.isNull("country_name")) {
                tournamentCountry = "";
            }

            Tournament tournament = sport.getTournament(tournamentId, tournamentName, tournamentCountry);
            // Tournaments without a rating get Integer.MIN_VALUE.
            tournament.order = e.optInt("tournament_rating", Integer.MIN_VALUE);
            int eventId = e.getInt("id");

            Event event = tournament.getEventNew(eventId, e, server_time, language);
            event.tournament_id = tournamentId;

            tournament.addActiveEvent(event);
            sport.addActiveEvent(event);

            eventsList.put(eventId, event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds or updates each object entry in the array without clearing existing events; non-object
     * entries are skipped.
     */
    private void updateFromFeaturesJsonNew(JSONArray json, long server_time) throws Exception {
        String language = api.getLanguage();

        int count = json.length();
        for (int i = 0; i < count; i++) {
            Object item = json.get(i);
            if (item instanceof JSONObject) {
                try {
                    JSONObject obj = json.getJSONObject(i);
                    updateEvent(obj, language, server_time);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Full rebuild: every sport's active events are cleared, then the sport, list and event maps
     * are emptied, so after this sports exist only if at least one event in the snapshot names
     * them.
     */
    private void updateFromEventJsonNew(JSONObject json, long server_time) throws Exception {
        for (Sport sport : sports.values()) {
            sport.clearActiveEvents();
        }
        sportsArray.clear();
        sports.clear();
        eventsList.clear();

        Iterator<String> keys = json.keys();

        String language = api.getLanguage();

        while (keys.hasNext()) {
            String key = keys.next();
            Object item = json.get(key);

            if (item instanceof JSONObject) {
                try {
                    JSONObject obj = json.getJSONObject(key);
                    updateEvent(obj, language, server_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        for (Sport sport : sports.values()) {
            sport.updateTournamentFromEvents(this);
        }
    }

    /**
     * Keeps the existing sports and skips events whose sport is unknown, so updateSports has to
     * run first; events come from getEvent rather than getEventNew and are added only to their
     * tournament.
     */
    private void updateFromEventJson(JSONArray json, long server_time) throws Exception {
        int count = json.length();
        for (Sport sport : sports.values()) {
            sport.clearActiveEvents();
        }
        eventsList = new HashMap<Integer, Event>();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject obj = json.getJSONObject(i);
                Sport sport = getSport(obj.getInt("sport_id"));
                if (sport == null) continue;
                int tournamentId = obj.getInt("tournament_id");
                String tournamentName = obj.optString("tournament_name", "");
                String tournamentCountry = obj.optString("country_name", "");
                if (obj.isNull("country_name")) {
                    tournamentCountry = "";
                }

                Tournament tournament = sport.getTournament(tournamentId, tournamentName, tournamentCountry);

                int eventId = obj.getInt("id");
                Event event = tournament.getEvent(eventId, obj, server_time);
                tournament.addActiveEvent(event);
                eventsList.put(eventId, event);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        for (Sport sport : sports.values()) {
            sport.updateTournamentFromEvents(this);
        }
    }

    /**
     * Order matters: the clock is set first so events are timed against it, events before odds so
     * odds find their events, and results after events so stats reach existing events;
     * translations come last.
     */
    public void updateNew(JSONObject json, Translations translations) throws Exception {
        if (json.has("time")) {
            server_time = json.optLong("time");
            server_time_diff = server_time - System.currentTimeMillis();
        } else {
            server_time = System.currentTimeMillis() + server_time_diff;
        }
        if (json.has("events")) {
            JSONObject events = json.optJSONObject("events");
            updateFromEventJsonNew(events, server_time);
        }
        if (json.has("odds")) {
            updateOddsNew(json.optJSONObject("odds"));
        }
        if (json.has("results")) {
            updateResults(json.optJSONObject("results"));
        }

        if (json.has("translations")) {
            translations.update(json.optJSONObject("translations"));
        }
    }

    /**
     * Merges featured events and odds into the current data without clearing anything, using the
     * server_time already held.
     */
    public void updateFromFeaturedSlides(JSONObject json) throws Exception {
        final JSONArray events = json.optJSONArray("events");
        if (events != null) {
            updateFromFeaturesJsonNew(events, server_time);
        }

        final JSONObject odds = json.optJSONObject("odds");
        if (odds != null) {
            updateOddsFromFeatured(odds);
        }
    }

    /**
     * Like updateOddsNew but keeps the existing maps and does not rebuild tournaments.
     */
    private void updateOddsFromFeatured(JSONObject json) throws Exception {
        String language = api.getLanguage();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key =keys.next();
            Object item = json.get(key);

            if (item instanceof JSONObject) {
                try {
                    JSONObject obj = json.getJSONObject(key);
                    updateFromOdd(obj, language);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Older response format: sports are parsed before events because updateFromEventJson skips
     * events whose sport is unknown.
     */
    public void update(JSONObject json, RalnoRelAPI api, Translations translations) throws Exception {
        if (json.has("time")) {
            server_time = json.optLong("time");
            server_time_diff = server_time - System.currentTimeMillis();
        } else {
            server_time = System.currentTimeMillis() + server_time_diff;
        }
        if (json.has("sports")) {
            updateSports(json.optJSONArray("sports"), api);
        }
        if (json.has("events")) {
            updateFromEventJson(json.getJSONArray("events"), server_time);
        }
        if (json.has("translations")) {
            translations.update(json.optJSONObject("translations"));
        }
    }

    Filter getFilter(int id) {
        return filtersList.get(id);
    }

    /**
     * While STOPPED a language change is ignored; otherwise everything restarts so data is
     * reloaded in the new language.
     */
    @Override
    public void onLanguageChanged(Language old, Language new_lang) {
        if (state != STOPPED) {
            StartOutside();
        }
    }

    /**
     * Resets to START, closes the timer and socket, then start() sends the live-init request
     * again.
     */
    public void StartOutside() {
        state = START;
        stopTimer();
        start();
    }

    /**
     * Non-live events give null. A started live event is returned only when valid. An unstarted
     * one is replaced by its linked event when that is known and valid, and otherwise returned
     * unchanged.
     */
    public Event showEvent(Event event) {
        Event liveEvent;

        if (event.isLive()) {
            if (event.started) {
                if (event.valid()) {
                    return event;
                } else {
                    return null;
                }
            } else {
                liveEvent = getEvent(event.linked_id);
                if (liveEvent != null && liveEvent.valid()) {
                    return liveEvent;
                }
                return event;
            }
        } else {
            return null;
        }
    }

    /**
     * STOPPED and INIT fall through every branch, so a call while the init request is in flight
     * does nothing.
     */
    void start() {
        if (state == STOPPED) {
            return;
        }
        if (state == START) {
            onUpdateEventsStarted();
            state = INIT;
            // On success the clock offset is taken from the "time" string and the symbols table is
            // published to SportInfo; parse errors are only logged, and state still becomes
            // RUNNING before start() runs the first reload. On error a retry from START is posted
            // after 5 seconds, and this repeats for as long as the request keeps failing.
            api.getLiveInit(new RalnoRelAPI.ResponseJsonListener() {
                @Override
                public void onResponse(JSONObject result) {
                    try {
                        if (result.has("time")) {
                            Date date = Utils.getDateFromServerTimeNew(result.optString("time"));
                            server_time = date.getTime();
                            server_time_diff = server_time - System.currentTimeMillis();
                        } else {
                            server_time = System.currentTimeMillis() + server_time_diff;
                        }
                        SportInfo.translations = Parser.getObject(result, "symbols");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    state = RUNNING;
                    start();
                }

                @Override
                public void onError(Response response) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            state = START;
                            start();
                        }
                    }, 5000);
                }
            });
        } else if (state == RUNNING) {
            updateFromListener();
        }
    }

    /**
     * If any listener follows a specific event, the first one met in the weak map's iteration
     * order is loaded and the rest are ignored. Otherwise a full reload runs when at least one
     * all-events listener exists, and with no listeners nothing happens.
     */
    void updateFromListener() {
        if (getingAllLiveEvents) return;

        boolean forAll = false;
        for (String event : listeners.values()) {
            if (event != null) {
                loadLiveEvent(event);
                return;
            } else {
                forAll = true;
            }
        }

        if (forAll) loadSportsFromServer();
    }

    /**
     * Holds the manager only weakly so the socket's handlers do not keep it alive; on connect it
     * moves to the main thread and joins rooms only if stopTimer has not cleared the client in the
     * meantime.
     */
    private static class EventConnectListener implements Emitter.Listener {

        private final WeakReference<EventsManager> weak;

        EventConnectListener(EventsManager m) {
            weak = new WeakReference<EventsManager>(m);
        }

        @Override
        public void call(Object... objects) {

            final EventsManager manager = weak.get();
            if (manager != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (manager.webSocketClient != null) {
                            manager.updateSocket();
                        }
                    }
                });
            }
        }
    }

    /**
     * Disconnects trigger no action here.
     */
    private static class EventDisconnectListener implements Emitter.Listener {
        @Override
        public void call(Object... objects) {
        }
    }

    /**
     * For each new engine transport, registers a request-headers listener that replaces the
     * User-Agent header with a single-element list holding the app's user agent string.
     */
    private class EventTransportListener implements Emitter.Listener {
        String userAgent;

        EventTransportListener(String userAgent) {
            this.userAgent = userAgent;
        }

        Emitter.Listener listener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length > 0) {
                    // The header map passed by the transport is edited directly.
                    Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                    if (headers != null) {
                        List<String> list = new ArrayList<String>();
                        list.add(userAgent);
                        headers.put("User-Agent", list);
                    }
                }
            }
        };

        @Override
        public void call(Object... args) {
            Transport transport = (Transport) args[0];
            transport.on(Transport.EVENT_REQUEST_HEADERS, listener);
        }
    }
}
