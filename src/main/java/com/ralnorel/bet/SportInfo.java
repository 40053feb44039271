/*
 * Maps numeric sport ids to display rules and looks up localized scoreboard labels. All the label
 * getters read the shared static translations object. When a specific key is missing they fall
 * back to an English default or to a generic key, so translations must be assigned before any of
 * them runs. The predicates classify sport ids by fixed lists of the constants below, so an id
 * that is not in a list is treated like any other unlisted sport.
 */
package com.ralnorel.bet;

import org.json.JSONObject;

public class SportInfo {
    /**
     * Shared label source for every getter here; it starts null, so calling a getter before it is
     * assigned throws NullPointerException.
     */
    public static JSONObject translations;

    static final int E_SPORTS = 59;
    /**
     * TODAY_EVENTS and STREAM are listing filters rather than sports; the sportsbook screen treats
     * TODAY_EVENTS specially when building tournament paths.
     */
    static final int TODAY_EVENTS = 1002;
    static final int STREAM = 1001;
    static final int EVENTS_OF_THE_DAY = 24;
    static final int ALL = 0;
    public static final int BASKETBALL = 1;
    static final int FOOTBALL = 2;
    static final int TENNIS = 3;
    static final int VOLLEYBALL = 7;
    static final int BASEBALL = 6;
    static final int AMERICAN_FOOTBALL = 10;
    static final int AUSSIE_RULES = 11;
    static final int SNOOKER = 17;
    static final int BEACH_VOLLEYBALL = 42;
    static final int BADMINTON = 45;

    static boolean addStats(int sport) {
        // Stats are added only for sports not scored in sets, so tennis, volleyball, beach
        // volleyball and badminton return false.
        return !setsSport(sport);
    }

    public static String live_tv_tab()
    {
        return translations.optString("live_tv_tab", "TV live stream");
    }

    static boolean hasDraws(JSONObject data) {
        // Reads the event's own flag; a missing has_three_main_odds key counts as having draws.
        return data.optBoolean("has_three_main_odds", true);
    }

    public static String intermission(int sportId) {
        return translations.optString("intermission", "intermission");
    }

    public static String getPointsName(String market_order) {
        // Tries the market-specific key first, e.g. market_order "2" looks up scorebox_points_2.
        // It then falls back to scorebox_points, and to an empty string if neither key exists.
        String key = String.format("scorebox_points_%s", market_order);
        return translations.optString(key, translations.optString("scorebox_points"));
    }

    public static String getHaltTime(int sportId, String market_order) {
        // Same two-step lookup as getPointsName, using the scorebox_halftime keys.
        String key = String.format("scorebox_halftime_%s", market_order);
        return translations.optString(key, translations.optString("scorebox_halftime"));
    }

    public static String getQuoterPeriodName(int sportId, String market_order) {
        // Sports played in sets always get the sets label whatever market_order is; others use the
        // quarter keys with the same specific-then-generic fallback.
        if (setsSport(sportId))
            return translations.optString("scorebox_sets", "SETS");
        String key = String.format("scorebox_quarter_%s", market_order);
        return translations.optString(key, translations.optString("scorebox_quarter"));
    }

    public static String getHomeTeam(String market_order) {
        return translations.optString("live_home_team", "Home Team");
    }
    public static String getAwayTeam(String market_order) {
        return translations.optString("live_away_team", "Away Team");
    }
    public static String eventFinishedTitle() {
        return translations.optString("is_finished_event_head", "The event has finished");
    }
    public static String eventFinishedBody() {
        return translations.optString("is_finished_event_body", "To bet on other events please select Live Betting. To see the results of your previous bets please choose the Betting history option.");
    }
    public static String eventFinishedPeriod() {
        return translations.optString("event_finished", "Event finished");
    }

    // ignore clock
    static boolean hasActiveTime(int sportId) {
        // Returns false for tennis, volleyball, snooker, beach volleyball and badminton, whose
        // clock is ignored; every other id, including unknown ones, returns true.
        return sportId != TENNIS && sportId != VOLLEYBALL && sportId != SNOOKER && sportId != BEACH_VOLLEYBALL && sportId != BADMINTON;
    }

    static boolean hasDraws(int sportId) {
        // Id-based counterpart of hasDraws(JSONObject): true unless the id is one of the eight
        // listed sports, so football, basketball and unknown ids count as having draws.
        return
                sportId != TENNIS &&
                sportId != SNOOKER &&
                sportId != BEACH_VOLLEYBALL &&
                sportId != BADMINTON &&
                sportId != BASEBALL &&
                sportId != VOLLEYBALL &&
                sportId != AMERICAN_FOOTBALL &&
                sportId != AUSSIE_RULES;
    }

    // change last period to totals for volleyball, beach volleyball and badminton
    static boolean lastPeriodAsTotals(int sportId) {
        return sportId == VOLLEYBALL ||
                sportId == BEACH_VOLLEYBALL ||
                sportId == BADMINTON;

    }

    static boolean setsSport(int sportId) {
        // Set-scored sports; this list drives addStats and the sets label in getQuoterPeriodName.
        return sportId == TENNIS ||
                sportId == VOLLEYBALL ||
                sportId == BEACH_VOLLEYBALL ||
                sportId == BADMINTON;
    }
    static boolean showTotalsInStats(int sportId) {
        // False only for tennis, volleyball, snooker and beach volleyball; every other id returns
        // true.
        return sportId != TENNIS &&
                sportId != VOLLEYBALL &&
               sportId != SNOOKER &&
               sportId != BEACH_VOLLEYBALL;
    }
}
