/*
 * Holds the details of one event and copies them to and from an Android Bundle under fixed string
 * keys. save and load use matching keys, so a Bundle written by save restores every field through
 * load. Keys missing from a Bundle load as null for strings, false for booleans and 0 for ints.
 */
package com.ralnorel.bet;

import android.os.Bundle;

public class EventBundle {
	public String eventId;
	public String eventTitle;
	public String tournamentTitle;
	public String date;
	public boolean live;
	public boolean high;
	public int fromId;

	public String country;
	public String sportName;
	public int    sportId;
	
	public EventBundle() { }

	void load(Bundle bundle) {
		eventId = bundle.getString("eventId");
		eventTitle = bundle.getString("eventTitle");
		tournamentTitle = bundle.getString("tournamentTitle");
		date = bundle.getString("date");
		live = bundle.getBoolean("live");
		high = bundle.getBoolean("high");
		fromId = bundle.getInt("fromId");
		country = bundle.getString("country");
		sportName = bundle.getString("sportName");
		sportId = bundle.getInt("sportId");
	}
	
	/**
	 * The order of the puts does not matter, but each key must match its name in load exactly.
	 */
	void save(Bundle bundle) {
		bundle.putString("eventId", eventId);
		bundle.putString("eventTitle", eventTitle);
		bundle.putString("tournamentTitle", tournamentTitle);
		bundle.putString("date", date);
		bundle.putBoolean("live", live);
		bundle.putBoolean("high", high);
		bundle.putString("country", country);
		bundle.putString("sportName", sportName);
		bundle.putInt("sportId", sportId);
		bundle.putInt("fromId", fromId);
	}

    @Override 
    public String toString() {
        // Only the five string identity fields appear here; date, the flags and the ids are left
        // out.
        return String.format("eventId %s eventTitle %s tournamentTitle %s country %s sportName %s", eventId, eventTitle, tournamentTitle, country, sportName);
    }
    
	public boolean isLive() {
		return live;
	}
}
