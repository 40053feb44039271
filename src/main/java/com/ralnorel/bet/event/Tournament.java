/*
 * Keeps one tournament's events in three collections. The events map holds every event created
 * through getEvent or getEventNew. allActiveEvents holds the candidates registered by
 * addActiveEvent. eventsList is the shown subset, rebuilt through EventsManager.showEvent and
 * sorted. Almost every reader and array builder uses eventsList, so it stays empty until
 * updateTournamentFromEvents runs. The natural ordering compares order first and then each
 * tournament's first shown event, and Sport uses it to sort its snapshot.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.EventsManager;
import com.ralnorel.bet.Parser;
import com.ralnorel.bet.Stream;
import com.ralnorel.bet.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Tournament implements Comparable<Tournament> {

    public int id;
    /**
     * Keyed by event id; no method here removes entries, and getEventsCount reports its size.
     */
    final HashMap<Integer, Event> events = new HashMap<>();
    /**
     * order stays Integer.MIN_VALUE until set elsewhere, and that value sorts last.
     */
    public int max = -1, order = Integer.MIN_VALUE;
    public boolean has_any_started = false;
    public String name = "", country = "";
    /**
     * The contains check uses equals, so an equal event is not added twice.
     */
    List<Event> allActiveEvents = new ArrayList<>();
    /**
     * The shown subset in Event's natural order, so index 0 is the "best" event used by getBest,
     * isLive and compareTo.
     */
    List<Event> eventsList = new ArrayList<>();


    /**
     * Only drops candidates; eventsList keeps its entries until the next update.
     */
    public void clearActive() {
        allActiveEvents.clear();
    }

    public void addActiveEvent(Event event) {
        if (!allActiveEvents.contains(event)) allActiveEvents.add(event);
    }

    public boolean isLive() {
        // Judged only by the first event in sorted order.
        if (eventsList.size() > 0) {
            Event e = eventsList.get(0);
            return e.live;
        }
        return false;
    }

    /**
     * activeEvents is keyed by event id; only its keys are checked.
     */
    public boolean hasAny(HashMap<Integer, Event> activeEvents) {
        for (Event event : eventsList)
            if (activeEvents.containsKey(event.id))
                return true;

        return false;
    }

    public boolean hasAnyLive(HashMap<Integer, Event> activeEvents) {
        for (Event event : eventsList)
            if (activeEvents.containsKey(event.id) && event.isLive())
                return true;

        return false;
    }

    public boolean hasAnyNoLive(HashMap<Integer, Event> activeEvents) {
        for (Event event : eventsList)
            if (activeEvents.containsKey(event.id) && !event.isLive())
                return true;

        return false;
    }

    public boolean hasStarted() {
        for (Event e : eventsList)
            if (e.started)
                return true;

        return false;
    }

    public boolean hasNotStarted() {
        for (Event e : eventsList)
            if (!e.started)
                return true;

        return false;
    }

    public int getMax() {
        return max;
    }

    public Event getBest() {
        if (eventsList.size() > 0) return eventsList.get(0);
        return null;
    }

    public Event getBestNotStarted() {
        // Gives the earliest not-yet-started event in sorted order, or null if every event has
        // started or the list is empty.
        for (Event e : eventsList)
            if (!e.isStarted()) return e;
        return null;
    }

    public Event getEvent(int event_id) {
        return events.get(event_id);
    }

    public Event getEventNew(int event_id, JSONObject obj, long serverTime, String lang) {
        if (events.get(event_id) == null) {
            Event e = new Event();
            e.id = event_id;
            events.put(event_id, e);
        }
        Event e = events.get(event_id);

        // Exceptions are printed and swallowed, so the event is returned even when the update
        // failed partway.
        try {
            e.updateFromNewLive(obj, serverTime, lang);
        } catch (Exception err) {
            err.printStackTrace();
        }

        return e;
    }

    public Event getEvent(int event_id, JSONObject obj, long serverTime) {
        if (events.get(event_id) == null) {
            Event e = new Event();
            e.id = event_id;
            events.put(event_id, e);
        }
        Event e = events.get(event_id);

        // The fields are set in order, so an exception such as getString failing on a missing
        // "date_start" skips all later assignments and leaves those fields at their previous
        // values.
        try {
            e.date = Utils.getDateFromServerTime(obj.getString("date_start"));
            e.live = Parser.isTournamentLive(obj);
            // optInt gives 0 when the key is missing.
            e.max_amount = obj.optInt("max_amount");
            e.stream.setHas(obj.optBoolean("has_stream"));
            // A missing key counts as having the main odds.
            e.hasMainOdds = obj.optBoolean("has_three_main_odds", true);

            e.setCount(obj.optInt("count", 0));
            String type = obj.optString("stream_source");

            // stream type codes: 255 none, 0 unknown source
            if (type == null || type.isEmpty()) e.stream.setType(255);
            else {
                // A non-empty source starts at 0 and only the four known names replace it, so an
                // unrecognised name such as "foo" stays 0.
                e.stream.setType(0);

                switch (type) {
                    case "unas":
                        e.stream.setType(Stream.UNAS);
                        break;
                    case "nubo_tv":
                        e.stream.setType(Stream.NUBO);
                        break;
                    case "img_dge":
                        e.stream.setType(Stream.IMG);
                        break;
                    case "perform":
                        e.stream.setType(Stream.PERFORM);
                        break;
                }
            }
            if (!obj.isNull("stats")) {
                // Parsed in its own try so a bad stats block only leaves the timer unchanged; the
                // timer is also left as it was when calcTime is null or absent.
                try {
                    JSONObject jsonObject = Parser.getObject(obj, "stats");

                    if (!jsonObject.isNull("calcTime")) {
                        // optInt gives sport id 0 when the key is missing.
                        e.timer = Parser.parseTimer(jsonObject.optJSONObject("calcTime"), obj.optInt("sport_id"), serverTime);
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        return e;
    }

    /**
     * Only the shown list is cleared; the events map and the candidates stay.
     */
    void clearActiveEvents() {
        eventsList.clear();
    }

    void updateTournamentFromEvents(EventsManager em) {
        eventsList.clear();
        // What showEvent returns is added, and it may be a different object from the candidate.
        for (Event event : allActiveEvents) {
            Event shown = em.showEvent(event);
            if (shown != null) {
                eventsList.add(shown);
            }
        }
        // Sorting makes index 0 the "best" event for getBest and for ordering tournaments.
        Collections.sort(eventsList);
    }

    void removeEvent(Event event) {
        // Removes the event from the shown list only, so the next rebuild from the candidates can
        // bring it back.
        eventsList.remove(event);
    }

    void updateUpcomingTournamentFromEvents(EventsManager em) {
        updateTournamentFromEvents(em);
        // max ends as the largest max_amount among shown events, or -1 if none is shown.
        max = -1;
        has_any_started = false;
        for (Event event : eventsList) {
            max = Math.max(event.max_amount, max);
            // Needs both isLive() and the started field.
            if (event.isLive() && event.started) has_any_started = true;
        }
    }

    public void addPreMach(ArrayList<Object> arrayList) {
        boolean header = true;

        for (Event e : eventsList) {
            if (e.isStarted()) continue;

            // The header is added lazily before the first not-started event, so a tournament with
            // none adds nothing.
            if (header) {
                arrayList.add(this);
                header = false;
            }

            arrayList.add(e);
        }
    }

    public void addLiveEventsToArray(ArrayList<Object> arrayList) {
        for (Event e : eventsList)
            if (e.isStarted())
                arrayList.add(e);
    }

    public ArrayList<Object> addLiveEventsFromList(ArrayList<Object> arrayList, HashMap<Integer, Event> list) {
        for (Event e : eventsList) {
            // list works only as an id filter; its values are never read.
            if (!list.containsKey(e.id)) continue;

            if (e.isLive())
                arrayList.add(e);
        }
        return arrayList;
    }

    public ArrayList<Object> addNotLiveEventsFromList(ArrayList<Object> arrayList, HashMap<Integer, Event> list) {
        for (Event e : eventsList) {
            if (!list.containsKey(e.id)) continue;

            if (!e.isLive())
                arrayList.add(e);
        }
        return arrayList;
    }

    public void addToArray(ArrayList<Object> arrayList, boolean ok, Event.EventMatcher matcher) {
        for (Event event : eventsList) {
            // ok works as a one-time header flag, so passing false yields only the rows.
            if (!matcher.match(event)) continue;

            if (ok) {
                arrayList.add(this);
                ok = false;
            }

            arrayList.add(event);
        }
    }

    public ArrayList<Object> addEventsFromList(ArrayList<Object> arrayList, HashMap<Integer, Event> list) {
        for (Event e : eventsList) {
            if (!list.containsKey(e.id)) continue;

            arrayList.add(e);
        }
        return arrayList;
    }

    public void addNotStartedEventsToArray(ArrayList<Object> arrayList) {
        for (Event e : eventsList)
            if (!e.started)
                arrayList.add(e);
    }

    public void addStartedEventsToArray(ArrayList<Object> arrayList) {
        for (Event e : eventsList)
            if (e.started)
                arrayList.add(e);
    }

    public boolean hasEvents() {
        return eventsList.size() > 0;
    }

    public void addEventsToArray(ArrayList<Object> arrayList) {
        arrayList.addAll(eventsList);
    }

    /**
     * count is the remaining quota and the leftover is returned for use across tournaments. With
     * count 2 and five events, two are added and 0 is returned; with count 5 and two events, two
     * are added and 3 is returned.
     */
    public int addEventsToArray(ArrayList<Object> arrayList, int count) {
        for (Event e : eventsList) {
            if (count <= 0)
                return count;

            count--;
            arrayList.add(e);
        }

        return count;
    }

    public int getEventsCount() {
        return events.size();
    }

    @Override
    public int compareTo(Tournament tournament) {
        // Order decides first, a missing rating (Integer.MIN_VALUE) last. A tournament with no
        // shown events sorts before one with events.
        if (this.order != tournament.order) return this.order == Integer.MIN_VALUE ? 1 : tournament.order == Integer.MIN_VALUE ? -1 : Integer.compare(this.order, tournament.order);
        // Ties use each tournament's first shown event, so eventsList must be rebuilt and sorted
        // first. For example, orders 3 and 5 put 3 first, and 5 comes before Integer.MIN_VALUE.
        Event e1 = getBest();
        Event e2 = tournament.getBest();

        if (e1 == null && e2 != null) return -1;

        if (e1 != null && e2 == null) return 1;

        if (e1 == null && e2 == null) return 0;

        return e1.compareTo(e2);
    }
}
