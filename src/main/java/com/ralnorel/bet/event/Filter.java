/*
 * Numeric filter ids, used as keys of Event.oddsList and matched against Odd.filter. MAIN drives
 * Event's main-odds lookups, and Special marks the odds that Odd groups by variation.
 */
package com.ralnorel.bet.event;

public class Filter
{
    public int id;
    public String name;
    public int order;
    public int group;

    public static final int MAIN = 1;
    public static final int HANDICAPS = 4;

    public static final int Totals = 6;
    public static final int Double_Chance = 3;
    public static final int PlayersGroupFilter = 48;

    public static final int Outrights = 57;
    public static final int Special = 58;

    public static final int Player_Totals = 145;

    public static final int Team_Totals = 7;
    public static final int ScorecastFilter = 281;
}
