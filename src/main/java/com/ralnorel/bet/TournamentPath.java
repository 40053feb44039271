/*
 * Holds the sport, country, tournament and filter selection that identifies a tournament view. Its
 * setters return this so calls can be chained. save writes every field into an Android Bundle and
 * load reads the fields back under the same keys, so a Bundle written by save restores the same
 * values.
 */
package com.ralnorel.bet;

import android.os.Bundle;

public class TournamentPath {
    /**
     * Each key string equals its own constant name, so the literal "FILTER1_TAG" in save and the
     * constant in load refer to the same entry.
     */
    static final String FILTER1_TAG = "FILTER1_TAG";
    static final String FILTER2_TAG = "FILTER2_TAG";
    static final String FILTER3_TAG = "FILTER3_TAG";
    private String countryTitle;
    private int sportId;
    private int tournamentId;
    private String tournamentTitle;
    private String sportTitle;
    private boolean placeholder = false;
    /**
     * The id and the three filters start at -1 until they are set or loaded.
     */
    private int filerId = -1;
    private int filter1 = -1;
    private int filter2 = -1;
    private int filter3 = -1;

    public int getSportId() {
        return sportId;
    }

    /**
     * Setters return this, e.g. new TournamentPath().setSportId(1).setTournamentId(5).
     */
    public TournamentPath setSportId(int newSportId) {
        sportId = newSportId;
        return this;
    }

    public String getCountryTitle() {
        return countryTitle;
    }

    public TournamentPath setCountryTitle(String newCountryTitle) {
        countryTitle = newCountryTitle;
        return this;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public TournamentPath setTournamentId(int newTournamentId) {
        tournamentId = newTournamentId;
        return this;
    }

    public String getTournamentTitle() {
        return tournamentTitle;
    }

    public TournamentPath setTournamentTitle(String newTournamentTitle) {
        tournamentTitle = newTournamentTitle;
        return this;
    }

    public String getSportTitle() {
        return sportTitle;
    }

    public TournamentPath setSportTitle(String newSportTitle) {
        sportTitle = newSportTitle;
        return this;
    }

    /**
     * Overwrites every field from the bundle. A key the bundle lacks gives 0 for ints, false for
     * the flag and null for strings, so a missing filter becomes 0 rather than the -1 default.
     */
    void load(Bundle ib) {
        placeholder = ib.getBoolean("placeholder");
        sportId = ib.getInt("sport_id");
        tournamentId = ib.getInt("tournament_id");
        tournamentTitle = ib.getString("tournament_title");
        countryTitle = ib.getString("country_title");
        sportTitle = ib.getString("sport_title");
        filerId = ib.getInt("filerId");
        filter1 = ib.getInt(FILTER1_TAG);
        filter2 = ib.getInt(FILTER2_TAG);
        filter3 = ib.getInt(FILTER3_TAG);
    }

    /**
     * Writes through the getters under the keys load reads, so calling save and then load on the
     * same bundle round-trips every field.
     */
    void save(Bundle ob) {
        ob.putBoolean("placeholder", placeholder);
        ob.putInt("sport_id", this.getSportId());
        ob.putInt("tournament_id", this.getTournamentId());
        ob.putString("tournament_title", this.getTournamentTitle());
        ob.putString("country_title", this.getCountryTitle());
        ob.putString("sport_title", this.getSportTitle());
        ob.putInt("filerId", this.getFilerId());
        ob.putInt("FILTER1_TAG", this.getFilter1());
        ob.putInt("FILTER2_TAG", this.getFilter2());
        ob.putInt("FILTER3_TAG", this.getFilter3());
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public TournamentPath setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public int getFilerId() {
        return filerId;
    }

    public TournamentPath setFilerId(int filerId) {
        this.filerId = filerId;
        return this;
    }

    public int getFilter1() {
        return filter1;
    }

    public TournamentPath setFilter1(int filter1) {
        this.filter1 = filter1;
        return this;
    }

    public int getFilter2() {
        return filter2;
    }

    public TournamentPath setFilter2(int filter2) {
        this.filter2 = filter2;
        return this;
    }

    public int getFilter3() {
        return filter3;
    }

    public TournamentPath setFilter3(int filter3) {
        this.filter3 = filter3;
        return this;
    }
}
