/*
 * Holds one match's scoreboard state: team scores, periods, timer, title and display flags, with
 * no behaviour.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.TimerLabels;

public class Stats {
    public String stats_text, time, periodTitle;
    public int active;
    public Team team1, team2;
    public Periods periods;
    public TimerLabels.Timer timer;
    public boolean intermission = false;
    public boolean showScoreCenter = false;
}
