/*
 * Parses a feed snapshot for one tournament into sports, tournaments, events, market filters and
 * odds, keeping them in four id-keyed maps. update replaces all four maps, stamps the server time
 * and builds events through updateEvent. It then processes odds through updateFromOdd and
 * updateOdd, attaching each new odd to its already parsed event. Events must therefore be parsed
 * before odds, and the lookup and query methods read only the state left by the most recent
 * update.
 */
package com.ralnorel.bet;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;
import com.ralnorel.bet.event.Sport;
import com.ralnorel.bet.event.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsManagerBase {
	private static final String LOG_TAG = EventsManagerBase.class.getSimpleName();

	/**
	 * Each map is keyed by the object's id and replaced at the start of every update.
	 */
	HashMap<Integer, Sport> sports = new HashMap<Integer, Sport>();
	HashMap<Integer, Filter> filtersList = new HashMap<Integer, Filter>();
	HashMap<Integer, Odd> oddsList = new HashMap<Integer, Odd>();
	HashMap<Integer, Event> eventsList = new HashMap<Integer, Event>();
	/**
	 * server_time_diff is the server clock minus the device clock, used to estimate server time
	 * when a snapshot carries no "time".
	 */
	private long server_time = 0;
	private long server_time_diff = 0;

	EventsManagerBase() {
	}

	/**
	 * True when any stored odd belongs to filterID; false when no odds are stored.
	 */
	public boolean HasOddsOffFilter(int filterID) {
		if(oddsList.size() == 0)
			return false;

		for ( Map.Entry<Integer, Odd> entry : oddsList.entrySet() ) {
			Odd odd = entry.getValue() ;
			if ( odd.filter == filterID )
				return true;
		}
		return false;
	}
	/**
	 * True only when odds exist and every one of them is in the Outrights market.
	 */
	public boolean isOddsOutright() {
		if(oddsList.size() == 0)
			return false;
		
		for ( Map.Entry<Integer, Odd> entry : oddsList.entrySet() ) {
			Odd odd = entry.getValue() ;
			if ( odd.filter != Filter.Outrights )
				return false;
		}
		return true;
	}
	
	public List<Event> update(JSONObject data, String coreLang, int tournamentId) throws Exception {
		List<Event> events = new ArrayList<Event>();

		// E.g. a server clock 1000 ms ahead sets the diff to 1000, and a later snapshot without
		// "time" uses device time plus 1000.
		if ( data.has("time") ) {
			server_time = data.optLong("time");
			server_time_diff = server_time - System.currentTimeMillis();
		} else
			server_time = System.currentTimeMillis() + server_time_diff;

		// Fresh maps mean no sport, event, filter or odd survives from the previous snapshot.
		sports = new HashMap<Integer, Sport>();
		filtersList = new HashMap<Integer, Filter>();
		oddsList = new HashMap<Integer, Odd>();
		eventsList = new HashMap<Integer, Event>();

		JSONArray eventsDataList = data.optJSONArray("events");
		if (eventsDataList != null) {
			for (int i = 0; i < eventsDataList.length(); i++) {
				JSONObject eventData = eventsDataList.optJSONObject(i);
				
				if (eventData == null) {
					continue;
				}
				// Events of other tournaments are skipped; a missing tournament_id reads as 0.
				if(tournamentId != eventData.optInt("tournament_id"))
					continue;

				Event currentEvent = updateEvent(eventData, coreLang, server_time);
				// Invalid events are still stored in eventsList by updateEvent but are left out of
				// the returned list.
				if ( currentEvent != null && currentEvent.valid() )
					events.add(currentEvent);
			}
		}
		// Odds run after events so updateFromOdd can find their event; odds whose event was
		// skipped are still stored but attached to no event.
		if(data.optJSONObject("odds") != null) {
			updateOdds(data.optJSONObject("odds"), coreLang);
		}

		return events;
	}

	Event getEvent(int event_id) {
		return eventsList.get(event_id);
	}

	Odd getOdd(int odd_id) {
		return oddsList.get(odd_id);
	}

	/**
	 * Finds or creates the odd by id and refreshes its fields, then registers its market filter
	 * the first time that filter id is seen; the odd is attached to its event only when it was
	 * newly created.
	 */
	private void updateFromOdd(JSONObject oddData, String coreLang) throws Exception {
		int odd_id = oddData.optInt("id");
		boolean new_odd = false;
		Odd odd = getOdd(odd_id);
		if (odd == null) {
			odd = new Odd();
			odd.id = odd_id;
			new_odd = true;
			oddsList.put(odd_id, odd);
		}
		updateOdd(odd, oddData, coreLang);
		Filter fl = filtersList.get(odd.filter);
		if (fl == null) {
			Filter newFilter = new Filter();
			newFilter.id = odd.filter;
			newFilter.group = odd.group;
			newFilter.name = Parser.parseString(oddData, "filter_names", coreLang);
			// Without "filter_order_num", the filter id doubles as its order.
			newFilter.order = oddData.optInt("filter_order_num", odd.filter);

			filtersList.put(newFilter.id, newFilter);
		}

		Event event = getEvent(odd.event);
		if (event != null && new_odd) {
			// Outright events give their odds the tournament title, and an untitled Outrights odd
			// also takes that title as its event title; other events set the event title.
			if(event.outright) {
				odd.tournament_title = event.tournament_title;
				if( odd.event_title == null || odd.event_title.length() == 0) {
					if(odd.filter == Filter.Outrights) {
						odd.event_title = event.tournament_title;
					}
				}
			}
			else {
				odd.event_title = event.getTitle();
			}
			event.addOdd(odd);
		}
	}

	private void updateOdd(Odd odd, JSONObject oddData, String coreLang) {
		odd.event = oddData.optInt("event_id");
		odd.filter = oddData.optInt("filter_id");
		odd.order = oddData.optInt("order_num");
		odd.row_id = oddData.optInt("row_id");

		odd.setValue(oddData.optString("odd_value"));
		// -1 marks odds with no player team, which EventParser's per-team pairing for team 0 and
		// team 1 never picks up.
		odd.player_team = oddData.optInt("player_team", -1);
		odd.additional = oddData.optString("additional_value");
		odd.additionalRaw = oddData.optDouble("additional_value_raw", 0);
		odd.setFrozen(oddData.optBoolean("frozen", false), oddData.optBoolean("deleted", false));
		odd.team_name = Parser.parseString(oddData, "team_name", coreLang);
		odd.team_name2 = Parser.parseString(oddData, "team_name2", coreLang);
		odd.team_player_1_name = Parser.parseString(oddData, "team_player_1_name", coreLang);
		odd.team_player_2_name = Parser.parseString(oddData, "team_player_2_name", coreLang);
		odd.filter_name = Parser.parseString(oddData, "filter_names", coreLang);
		odd.variation_name = Parser.parseString(oddData, "variation_name", coreLang);
		odd.tag_titles = Parser.parseString(oddData, "tag_titles", coreLang);
		odd.variation_id = oddData.optInt("variation_id");

		odd.setCode(oddData.optString("odd_code", oddData.optString("code")));

        // In the players market, odds where orderFrom finds the handicap prefix take their row_id
        // from team_players_order_id instead of row_id.
        if(odd.filter == Filter.PlayersGroupFilter) {
            if (odd.orderFrom(odd.code, "ODD_HND_PLR_") != -1)
                odd.row_id = oddData.optInt("team_players_order_id");
	    }
    }

    /**
     * Non-object values are ignored, and a failure in one odd is printed and skipped so the
     * remaining odds still load.
     */
    private void updateOdds(JSONObject eventsOdds, String coreLang) throws Exception {
		for (Iterator<String> iter = eventsOdds.keys(); iter.hasNext();) {
			String key = iter.next();
			Object value = eventsOdds.get(key);
			if (value instanceof JSONObject) {
				try {
					JSONObject oddData = eventsOdds.getJSONObject(key);
					updateFromOdd(oddData, coreLang);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * getInt throws for a missing or non-numeric sport_id, tournament_id or id; the catch then
	 * returns null and update skips the event.
	 */
	private Event updateEvent(JSONObject eventData, String coreLang, long serverTime) throws Exception {
		try {
			int sport_id = eventData.getInt("sport_id");
			Sport sport = sports.get(sport_id);

			// A sport is created once per id in each update, taking its names and translations
			// from the first event of that sport.
			if (sport == null) {
				sport = new Sport();
				sport.id = sport_id;
				sport.sport_name = Parser.parseString(eventData, "sport_name", coreLang);
				sport.name = Parser.parseString(eventData, "sport_title", coreLang);
				sport.translations = eventData.optJSONObject("translations");
				sports.put(sport_id, sport);
			}

			int tournament_id = eventData.getInt("tournament_id");
			String tournament_name = Parser.parseString(eventData, "tournament_name", coreLang);
			String country_name = Parser.parseString(eventData, "country_name", coreLang);
			// A JSON null country becomes an empty string.
			if ( eventData.isNull("country_name"))
				country_name = "";
			Tournament tournament = sport.getTournament(tournament_id, tournament_name, country_name);
			// Each event overwrites the tournament's rating, and an event with no rating sets
			// Integer.MIN_VALUE.
			tournament.order = eventData.optInt("tournament_rating", Integer.MIN_VALUE);

			int event_id = eventData.getInt("id");

			Event currentEvent = tournament.getEventNew(event_id, eventData, serverTime, coreLang);
			currentEvent.tournament_id = tournament_id;
			tournament.addActiveEvent(currentEvent);
			sport.addActiveEvent(currentEvent);

			eventsList.put(event_id, currentEvent);

			return currentEvent;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
