/*
 * Groups one sport's events by tournament and turns them into flat display lists that mix Sport
 * headers, Tournament headers and Event rows. Tournaments live in a map keyed by id, and
 * tournamentsList is a sorted snapshot of that map. The snapshot is rebuilt only by
 * updateTournamentFromEvents or updateTournamentFromEventsUpcoming, so one of these must run
 * before any list builder reads it. The builders re-sort the snapshot in place, either by
 * Tournament's natural order or by sortNotStarted. Label getters read the translations JSON when
 * it is set and otherwise fall back to SportInfo.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.EventsManager;
import com.ralnorel.bet.SportInfo;
import com.ralnorel.bet.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Sport {
    public int id, rank;
    public String name, sport_name;
    public JSONObject translations;
    /**
     * Filled on demand by getTournament(id, name, country), so a single tournament id always maps
     * to a single object.
     */
    public final HashMap<Integer, Tournament> tournaments = new HashMap<>();
    /**
     * Recomputed by updateTournamentFromEventsUpcoming as the largest tournament max; stays -1
     * when no tournament has a shown event.
     */
    public int max = -1;
    public boolean has_any_started = false;
    /**
     * Tournaments added to the map after the last update do not appear here until the next update
     * runs.
     */
    public List<Tournament> tournamentsList = new ArrayList<>();
    /**
     * Keyed by event id through addActiveEvent; a second event with the same id replaces the
     * first.
     */
    public final HashMap<Integer, Event> events = new HashMap<>();
    public Date oldest;

    /**
     * Returns true as soon as one stored event gets a non-null result from em.showEvent.
     */
    public boolean hasAny(EventsManager em) {
        for (Event event : events.values())
            if (em.showEvent(event) != null)
                return true;

        return false;
    }

    public boolean hasAnyStarted(EventsManager em) {
        for (Event event : events.values())
            if (em.showEvent(event) != null && event.isStarted())
                return true;

        return false;
    }

    /**
     * Once translations is set, a missing key gives optString's empty string rather than the
     * SportInfo fallback; getHaltTimeName is the only getter that falls back per key.
     */
    public String getPointsName() {
        if (translations != null)
            return translations.optString("points");
        return SportInfo.getPointsName(sport_name);
    }

    public String getQuoterPeriodName() {
        if (translations != null)
            return translations.optString("quarter");
        return SportInfo.getQuoterPeriodName(id, sport_name);
    }

    public String getHaltTimeName() {
        if (translations != null)
            return translations.optString("halftime", SportInfo.getHaltTime(id, sport_name));
        return SportInfo.getHaltTime(id, sport_name);
    }

    /**
     * Gives an empty string when translations is absent, since there is no SportInfo fallback for
     * this label.
     */
    public String getTimeName() {
        if (translations != null)
            return translations.optString("scorebox_time");
        return "";
    }

    public String getFirstTeamName() {
        if (translations != null)
            return translations.optString("home_team");
        return SportInfo.getHomeTeam(sport_name);
    }

    public String getSecondTeamName() {
        if (translations != null)
            return translations.optString("away_team");
        return SportInfo.getAwayTeam(sport_name);
    }

    public Tournament getTournament(int id) {
        return tournaments.get(id);
    }

    /**
     * Reads the first tournament of the sorted snapshot, not the max field, and gives -1 when the
     * snapshot is empty.
     */
    public int getMax() {
        if (tournamentsList.size() > 0) return tournamentsList.get(0).getMax();
        return -1;
    }

    /**
     * Integer.MIN_VALUE is the same "no rating" value that Tournament.order starts with.
     */
    public int getMaxRank() {
        if (tournamentsList.size() > 0) return tournamentsList.get(0).order;
        return Integer.MIN_VALUE;
    }

    /**
     * Finds the highest order among tournaments that have shown events, and gives
     * Integer.MIN_VALUE if none has any.
     */
    public int countBestRank() {
        int rank = Integer.MIN_VALUE;
        for (Tournament t : tournamentsList)
            if (t.hasEvents())
                if (t.order > rank)
                    rank = t.order;
        return rank;
    }

    public Date countBestStart(EventsManager em) {
        // Starts from the current time, so only shown events dated earlier can replace it; if
        // every shown event is tomorrow, the result is now. This local hides the oldest field,
        // which is left unchanged.
        Date oldest = new Date();
        for (Event event : events.values())
            if (em.showEvent(event) != null)
                if (oldest.compareTo(event.date) > 0)
                    oldest = event.date;
        return oldest;
    }

    public Event getBest() {
        // Tournament.getBest can itself return null for a tournament with no shown events.
        if (tournamentsList.size() > 0) return tournamentsList.get(0).getBest();
        return null;
    }

    public void addActiveEvent(Event event) {
        events.put(event.id, event);
    }

    /**
     * Reuses an existing tournament but overwrites its name and country on every call.
     */
    public Tournament getTournament(int toutnament_id, String name, String country) {
        if (tournaments.get(toutnament_id) == null) {
            Tournament t = new Tournament();
            t.id = toutnament_id;
            tournaments.put(toutnament_id, t);
        }
        Tournament t = tournaments.get(toutnament_id);
        t.name = name;
        t.country = country;

        return t;
    }

    public ArrayList<Object> createUpcomingArray() {
        ArrayList<Object> arrayList = new ArrayList<>();

        List<Event> upcom = new ArrayList<>(events.values());
        // Uses Event's natural order, and subList then keeps at most the first three.
        Collections.sort(upcom);

        int l = Math.min(upcom.size(), 3);
        upcom = upcom.subList(0, l);

        // group events of the same tournament next to each other
        for (int i = 0; i < upcom.size() - 2; i++) {
            int currentTournament = upcom.get(i).tournament_id;

            // With at most three events, only i = 0 and j = 1 run, and only when there are exactly
            // three events: if events 0 and 2 share a tournament and event 1 does not, events 1
            // and 2 are swapped, so A, B, A becomes A, A, B.
            for (int j = i + 1; j < upcom.size() - 1; j++) {
                int tmp = upcom.get(j).tournament_id;

                if (upcom.get(j + 1).tournament_id == currentTournament) {

                    if (tmp != currentTournament) {

                        Utils.swap(upcom, j, j + 1);
                    }
                }
            }
        }

        int prev = -1;
        for (Event event : upcom) {
            // Events that have not started are skipped, so only started events among the first
            // three are emitted.
            if (!event.isStarted()) continue;

            // A tournament header goes in whenever the tournament id changes from the last emitted
            // event; prev starts at -1 so the first event always gets one.
            if (event.tournament_id != prev) {
                arrayList.add(getTournament(event.tournament_id));
                prev = event.tournament_id;
            }

            arrayList.add(event);
        }

        return arrayList;
    }

    public ArrayList<Object> createArray() {
        ArrayList<Object> arrayList = new ArrayList<>();

        for (Tournament tournament : tournamentsList)
            if (tournament.hasEvents()) {
                arrayList.add(tournament);
                tournament.addEventsToArray(arrayList);
            }

        return arrayList;
    }


    public ArrayList<Object> createArrayForSport(boolean f) {
        ArrayList<Object> arrayList = new ArrayList<>();

        boolean ok = true;

        // Sorting first matters because getBest reads each tournament's first event.
        sortStarted();
        for (Tournament t : tournamentsList) {
            Event e = t.getBest();
            // A tournament is skipped whole when its first event has not started, even if later
            // events have.
            if (e == null || !e.isStarted())
                continue;


            if (ok) {
                arrayList.add(this);
                ok = false;
            }

            arrayList.add(t);
            t.addLiveEventsToArray(arrayList);
        }

        // This second Sport header always goes in as a separator before the pre-match part, and
        // prev records the size just after it.
        arrayList.add(this);
        int prev = arrayList.size();

        if (f) {
            sortNotStarted();

            for (Tournament t : tournamentsList)
                t.addPreMach(arrayList);
        }

        // Drops the separator when nothing followed it. For example, with no live tournaments and
        // f false, the list is just [this], and it ends up empty.
        if (arrayList.size() == prev) arrayList.remove(prev - 1);

        return arrayList;
    }

    public ArrayList<Object> createArrayOnlyLive() {
        // hasStarted and addStartedEventsToArray test the started field directly, not isStarted().
        sortStarted();
        ArrayList<Object> arrayList = new ArrayList<>();

        for (Tournament tournament : tournamentsList)
            if (tournament.hasStarted()) {
                arrayList.add(tournament);
                tournament.addStartedEventsToArray(arrayList);
            }

        return arrayList;
    }

    /**
     * ok is a copy of the caller's flag: true puts a single Sport header before the first
     * tournament with matches, and false leaves it out. Each contributing tournament always gets
     * its own header.
     */
    public void addToArray(ArrayList<Object> arrayList, boolean ok, Event.EventMatcher matcher) {
        sortStarted();

        final ArrayList<Object> local = new ArrayList<>();

        for (Tournament t : tournamentsList) {
            t.addToArray(local, true, matcher);

            if (local.size() == 0)
                continue;


            if (ok) {
                arrayList.add(this);
                ok = false;
            }

            arrayList.addAll(local);
            // Clearing the buffer lets the size check above see only the next tournament's
            // matches.
            local.clear();
        }
    }



    /**
     * Uses the same order rule as Tournament.compareTo, ascending with Integer.MIN_VALUE last.
     * Ties are broken by each tournament's first not-started event, and a tournament with none
     * sorts first.
     */
    void sortNotStarted() {
        Collections.sort(tournamentsList, new Comparator<Tournament>() {
            @Override
            public int compare(Tournament o1, Tournament o2) {
                // A missing rating (Integer.MIN_VALUE) sorts last.
                if (o1.order != o2.order)
                    return o1.order == Integer.MIN_VALUE ? 1 : o2.order == Integer.MIN_VALUE ? -1 : Integer.compare(o1.order, o2.order);

                Event e1 = o1.getBestNotStarted();
                Event e2 = o2.getBestNotStarted();

                if (e1 == null && e2 != null)
                    return -1;

                if (e1 != null && e2 == null)
                    return 1;

                if (e1 == null && e2 == null)
                    return 0;

                return e1.compareTo(e2);
            }
        });
    }

    void sortStarted() {
        Collections.sort(tournamentsList);
    }

    public ArrayList<Object> createArrayOnlySoon() {
        sortNotStarted();
        ArrayList<Object> arrayList = new ArrayList<>();

        for (Tournament tournament : tournamentsList)
            if (tournament.hasNotStarted()) {
                arrayList.add(tournament);
                tournament.addNotStartedEventsToArray(arrayList);
            }

        return arrayList;
    }

    /**
     * A tournament with both started and not-started events gets a header in the live part and
     * another in the not-started part.
     */
    public ArrayList<Object> createArrayForSportNoSport(boolean textual) {
        ArrayList<Object> arrayList = new ArrayList<>();

        List<Object> startedEvents = createArrayOnlyLive();
        if(startedEvents.size() > 0) arrayList.addAll(startedEvents);

        if(textual){
            List<Object> todayEvents = createArrayOnlySoon();
            if(todayEvents.size() > 0) arrayList.addAll(todayEvents);
        }

        return arrayList;
    }

    /**
     * Adds up the sizes of each tournament's event map, which includes events that are not shown.
     */
    public int getEventsCount() {
        int count = 0;
        for (Tournament tournament : tournaments.values())
            count += tournament.getEventsCount();
        return count;
    }

    /**
     * tournamentsList is not touched here, so it keeps the old tournaments until an update method
     * rebuilds it.
     */
    public void clearActiveEvents() {
        for (Tournament tournament : tournaments.values()) {
            tournament.clearActiveEvents();
        }
        tournaments.clear();
        events.clear();
    }

    public void updateTournamentFromEventsUpcoming(EventsManager em) {
        // Both aggregates are reset before the loop, so values from an earlier run never carry
        // over.
        max = -1;
        has_any_started = false;
        for (Tournament tournament : tournaments.values()) {
            tournament.updateUpcomingTournamentFromEvents(em);
            max = Math.max(tournament.max, max);

            if (tournament.has_any_started) has_any_started = true;
        }
        // A new list is built each time, so a reference to the old list held elsewhere does not
        // change.
        tournamentsList = new ArrayList<Tournament>(tournaments.values());
        Collections.sort(tournamentsList);
    }

    /**
     * Only removes the event from each tournament's shown list. Sport.events and each tournament's
     * candidates keep it, so the next update puts it back if showEvent still returns it.
     */
    public void removeEvent(Event event) {
        for (Tournament tournament : tournaments.values()) {
            tournament.removeEvent(event);
        }
    }

    public void updateTournamentFromEvents(EventsManager em) {
        for (Tournament tournament : tournaments.values()) {
            tournament.updateTournamentFromEvents(em);
        }
        tournamentsList = new ArrayList<Tournament>(tournaments.values());
        Collections.sort(tournamentsList);
    }

}
