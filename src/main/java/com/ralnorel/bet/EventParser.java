/*
 * Turns an event's odds, grouped by market id, into display Filter objects whose odds are laid out
 * in Rows, and formats a live period label. buildFiltersFromEvent splits each market's odds into
 * one or more Filters and hands each one to addOddToFilter to build rows. It keeps only Filters
 * that received at least one odd, runs order on their rows and finally sorts the Filters.
 * addOddToFilter chooses a row layout from the market id and Constants.TABLET, using
 * pairUnderOver, collectOddsPairs and collectOddsPairsSingleLine. parsePeriod stands apart from
 * the rest.
 */
package com.ralnorel.bet;

import android.util.Pair;

import com.ralnorel.bet.event.Message;
import com.ralnorel.bet.event.Odd;
import com.ralnorel.bet.event.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventParser {
    /**
     * Base for anything sorted by an integer order; compareTo returns the difference, so the
     * smaller order sorts first.
     */
    static class Ordered implements Comparable<Ordered> {
        int order;
        public int compareTo(Ordered second) {
            return order - second.order;
        }
    }
    /**
     * Display-side event record; getTranslation, homeTeam and awayTeam all read from data, so data
     * must be set before they are called.
     */
    static class Event  {
        String  country;
        String sportName;
        String eventTitle;
        String  date;
        String  tournamentTitle;
        int    sportId;
        int     id;
        int     tournamentId;
        final   ArrayList<Filter> filters = new ArrayList<>();
        ArrayList<Message> messages;
        Stats   stats;
        Stream  stream;
        JSONObject data;
        boolean high;

        /**
         * Creating the Stream up front lets showStream delegate without a null check.
         */
        Event() {
            stream  = new Stream();
        }
        /**
         * Looks the key up in the optional "translations" object of data; default_value is
         * returned both when that object is absent and when the key is missing from it.
         */
        String getTranslation(final String key, final String default_value) {
            final JSONObject translations = data.optJSONObject("translations");
            if(translations != null) {
                return translations.optString(key, default_value);
            }
            return default_value;
        }
        /**
         * optString yields an empty string when "team1_name" is absent, and the same holds for
         * "team2_name" below.
         */
        public String homeTeam() {
            return data.optString("team1_name");
        }
        public String awayTeam() {
            return data.optString("team2_name");
        }
        boolean showStream(int videoID) {
            return stream.show(videoID);
        }
    }
    /**
     * One displayed line of odds; in tablet layouts some slots hold null padding.
     */
    static class Row extends Ordered {
        final List<Odd> odds = new ArrayList<>();
        /**
         * Skips null slots, so a tablet row whose first two slots are padding still reports the
         * team of its first real odd; returns -1 when the row is empty or all null.
         */
        public int getTeam() {
            for (Odd odd : odds) {
                if(odd != null)
                    return odd.getTeam();
            }
            return -1;
        }
        /**
         * Reads the first slot only and returns -1 for an empty row.
         */
        public int getTeamFromCode() {
            if(odds.size() > 0)
                return odds.get(0).getTeamFromCode();
            return -1;
        }
        /**
         * Returns an empty string for an empty row.
         */
        public String getTeamName() {
            if(odds.size() > 0)
                return odds.get(0).getTeamName();
            return "";
        }
    }
    /**
     * One displayed market: odds holds the source odds and rows their layout; under_over, two and
     * three flag variants of markets 48 and 58 and are set in buildFiltersFromEvent.
     */
    static class Filter extends Ordered {
        int     id, group;
        String  name;
        List<Odd> odds = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        boolean under_over;
        boolean two;
        boolean three;
        int odd_order_id;

        String disabled_datetime = "";

        /**
         * Markets 48 and 58 are split into several Filters that share one id, so their key packs
         * group into the upper 32 bits; e.g. id 48 with group 3 gives 3 × 2^32 + 48 = 12884901936.
         * Other ids use the id alone.
         */
        long groupId() {
            if(id == 48 || id == 58) return id | ((long)group << 32);
            return id;
        }
        /**
         * Orders by order, then by id; within market 48 a Filter with under_over set sorts after
         * one without, and otherwise equal Filters compare as 0.
         */
        public int compareTo(Filter other) {
            int result = order - other.order;
            if(result != 0) return result;

            result = id - other.id;
            if(result != 0) return result;

            if(id == 48) {
                if (under_over && !other.under_over)
                    return +1;
                else if (!under_over && other.under_over)
                    return -1;

            }

            return result;
        }
    }
    /**
     * True for an empty list, or when every odd has the same group as the first odd.
     */
    static boolean sameGroup(List<Odd> list) {
        if(list.size() > 0) {
            Odd first = list.get(0);
            for (Odd odd : list) {
                if(first.group != odd.group)
                    return false;
            }
        }
        return true;
    }
    /**
     * Each entry of event.oddsList is one market id with its odds; sourceFilter from the events
     * manager supplies the id and order, and for ordinary markets also the name and group, copied
     * onto each Filter built here.
     */
    static ArrayList<Filter> buildFiltersFromEvent(final EventsManager eventsManager, final com.ralnorel.bet.event.Event event) {
        HashMap<Integer, List<Odd>> eventOdds  = event.oddsList;
        ArrayList<Filter> filters = new ArrayList<>();

        for (Map.Entry<Integer, List<Odd>> stringListEntry : eventOdds.entrySet()) {
            int filterID = stringListEntry.getKey();
            List<Odd> odds = stringListEntry.getValue();
            final com.ralnorel.bet.event.Filter sourceFilter = eventsManager.getFilter(filterID);

            // Market 58: odds are sorted by FilterName in descending order so that equal names
            // become adjacent, and each run of one name becomes its own Filter named after it.
            if(filterID == 58) {
                Collections.sort(odds, new Comparator<Odd>() {

                    public int compare(Odd odd1, Odd odd2)
                    {
                        return odd2.FilterName().compareTo(odd1.FilterName());
                    }

                });
                // currentFilter and filterOdds track the run being collected; when the name
                // changes, the finished run is laid out and kept only if addOddToFilter placed
                // something.
                Filter currentFilter = null;
                String currentFilterName = null;
                List<Odd> filterOdds = null;
                for (Odd odd : odds) {
                    if(currentFilterName == null || !currentFilterName.equals(odd.FilterName())) {
                        if(filterOdds != null && currentFilter != null) {
                            if(addOddToFilter(currentFilter, filterOdds)) {
                                order(currentFilter);
                                filters.add(currentFilter);
                            }
                        }

                        filterOdds = new ArrayList<>();
                        currentFilterName = odd.FilterName();
                        currentFilter = new Filter();
                        currentFilter.id = sourceFilter.id;
                        currentFilter.order = sourceFilter.order;
                        currentFilter.name = currentFilterName;
                        // The Filter shares the filterOdds list, so odds added later in the loop
                        // appear in it.
                        currentFilter.odds = filterOdds;
                        currentFilter.group = odd.Group();
                        currentFilter.odd_order_id = odd.odd_order_id;
                        // A nonzero code_order on the run's first odd marks the whole Filter as
                        // under/over, which switches addOddToFilter to its paired layout when the
                        // id is 48.
                        if(odd.code_order != 0) currentFilter.under_over = true;

                    }
                    filterOdds.add(odd);
                }

                // The last run is never followed by a change of name, so it is flushed after the
                // loop.
                if(filterOdds != null && currentFilter != null) {
                    if(addOddToFilter(currentFilter, filterOdds)) {
                        order(currentFilter);
                        filters.add(currentFilter);
                    }
                }

            } else if(281 == filterID) {
                // filter 281 is skipped
            } else if(filterID == 48) {
                // Market 48 uses the same run splitting as 58, and also sets three and two from
                // the code of each run's first odd.
                Collections.sort(odds, new Comparator<Odd>() {
                    public int compare(Odd odd1, Odd odd2) {
                        return odd2.FilterName().compareTo(odd1.FilterName());
                    }
                });

                Filter currentFilter = null;
                String currentFilterName = null;
                List<Odd> filterOdds = null;
                for (Odd odd : odds) {
                    if(currentFilterName == null || !currentFilterName.equals(odd.FilterName())) {
                        if(filterOdds != null && currentFilter != null) {
                            if(addOddToFilter(currentFilter, filterOdds)) {
                                order(currentFilter);
                                filters.add(currentFilter);
                            }
                        }

                        filterOdds = new ArrayList<>();
                        currentFilterName = odd.FilterName();
                        currentFilter = new Filter();
                        currentFilter.id = sourceFilter.id;
                        currentFilter.order = sourceFilter.order;
                        currentFilter.name = currentFilterName;
                        currentFilter.odds = filterOdds;
                        currentFilter.group = odd.Group();
                        currentFilter.odd_order_id = odd.odd_order_id;
                        if(odd.code_order != 0) currentFilter.under_over = true;

                        // three and two are true when orderFrom returns something other than -1
                        // for the respective prefix.
                        currentFilter.three = odd.orderFrom(odd.code, "ODD_PLR_S") != -1;
                        currentFilter.two =  (odd.orderFrom(odd.code, "ODD_HND_PLR_") != -1);
                    }
                    filterOdds.add(odd);
                }
                // Flushes the final run, as for market 58.
                if(filterOdds != null && currentFilter != null) // add last one
                    if(addOddToFilter(currentFilter, filterOdds)) {
                        order(currentFilter);
                        filters.add(currentFilter);
                    }

            } else {
                // Ordinary markets become a single Filter over the whole list, sorted by Odd's
                // natural order; a market with no source filter is dropped.
                Collections.sort(stringListEntry.getValue(), new Comparator<Odd>() {
                    public int compare(Odd o1, Odd o2) {
                        return o1.compareTo(o2);
                    }
                });

                if( sourceFilter != null ) {
                    Filter currentFilter = new Filter();
                    currentFilter.id = sourceFilter.id;
                    currentFilter.order = sourceFilter.order;
                    currentFilter.name = sourceFilter.name;
                    // The Filter shares the map's list, so sorts inside addOddToFilter also
                    // reorder event.oddsList.
                    currentFilter.odds = stringListEntry.getValue();
                    currentFilter.group = sourceFilter.group;
                    if(addOddToFilter(currentFilter, stringListEntry.getValue())) {
                        order(currentFilter);
                        filters.add(currentFilter);
                    }
                }
            }
        }

        // Final order: by order, then by id; for two Filters of market 48, under/over variants
        // come first (the reverse of Filter.compareTo), and otherwise odd_order_id ascending
        // decides.
        Collections.sort(filters, new Comparator<Filter>() {
            public int compare(Filter o1, Filter o2) {
                int result = o1.order - o2.order;
                if( result != 0 ) return result;

                {
                    result = o1.id - o2.id;
                    if (result != 0)
                        return result;
                }

                // Reached only when the ids are equal, so checking o2.id covers both Filters.
                if(o2.id == 48) {
                    if(o2.under_over && !o1.under_over)
                        result = +1;
                    else if(!o2.under_over && o1.under_over)
                        result = -1;
                    else
                        result = o1.odd_order_id - o2.odd_order_id;
                }

                return result;
            }
        });

        return filters;
    }

    /**
     * Rows built in addOddToFilter leave order at 0, and Collections.sort is stable, so those rows
     * keep their insertion order here.
     */
    static void order(Filter filter) {
        Collections.sort(filter.rows, new Comparator<Row>() {
            public int compare(Row o1, Row o2) {
                return o1.order - o2.order;
            }
        });
    }
    /**
     * A held odd with code_order -1 pairs with the next odd whose code_order is not -1. With
     * nothing held, such an odd pairs as (null, odd); a held odd followed by another -1 pairs as
     * (held, null), and a held odd at the end of the list yields no pair. E.g. code_orders -1, 1,
     * -1, -1, 0 for a..e give (a,b), (c,null), (d,e).
     */
    static List<Pair<Odd, Odd>> pairUnderOver(List<Odd> odds) {
        List<Pair<Odd, Odd>> pairs = new ArrayList<>();
        Odd prevOdd = null;
        for (Odd odd : odds) {
            if(odd.code_order != -1) {

                Pair<Odd, Odd> pair = new Pair<>(prevOdd, odd);
                pairs.add(pair);

                prevOdd = null;
            } else {
                if(prevOdd != null) {
                    Pair<Odd, Odd> pair = new Pair<>(prevOdd, null);
                    pairs.add(pair);
                }

                prevOdd = odd;
            }
        }

        return pairs;
    }
    /**
     * Same pairing, restricted to odds whose player_team matches; skipped odds leave the held odd
     * in place.
     */
    static List<Pair<Odd, Odd>> pairUnderOver(List<Odd> odds, int player_team) {
        List<Pair<Odd, Odd>> pairs = new ArrayList<>();
        Odd prevOdd = null;
        for (Odd odd : odds) {
            if( player_team != odd.player_team )
                continue;

            if(odd.code_order != -1) {
                Pair<Odd, Odd> pair = new Pair<>(prevOdd, odd);
                pairs.add(pair);

                prevOdd = null;
            } else {
                if(prevOdd != null) {
                    Pair<Odd, Odd> pair = new Pair<>(prevOdd, null);
                    pairs.add(pair);
                }

                prevOdd = odd;
            }
        }

        return pairs;
    }

    /**
     * Appends rows to filter.rows using the layout rule of the market and returns true if at least
     * one odd or pair was placed; callers drop the Filter when it returns false.
     */
    static boolean addOddToFilter(Filter filter, List<Odd> odds) {
        boolean added = false;
        if(filter.id == 48 && filter.under_over) {
            // Sorting by player_team, team name, code start and player places odds that differ
            // only in code_order next to each other, lowest code_order first, which is the
            // adjacency pairUnderOver depends on.
            Collections.sort(odds, new Comparator<Odd>() {
                public int compare(Odd o1, Odd o2) {
                    int result = o1.player_team - o2.player_team;
                    if(result != 0) return result;
                    result = o1.team_name2.compareTo( o2.team_name2 );
                    if(result != 0) return result;
                    result = o1.code_start.compareTo(o2.code_start);
                    if(result != 0) return result;
                    result = o1.team_players_id - o2.team_players_id;
                    if(result != 0) return result;
                    return  o1.code_order - o2.code_order;
                }
            });

            // On tablets each row has four slots, team 0's pair followed by team 1's pair, with
            // nulls padding the shorter side; e.g. 3 pairs for team 0 and 1 for team 1 give 3
            // rows, the last two ending in two nulls.
            if(Constants.TABLET) {
                List<Pair<Odd, Odd>> pairs0 = pairUnderOver(odds, 0);
                List<Pair<Odd, Odd>> pairs1 = pairUnderOver(odds, 1);
                int size = Math.max(pairs0.size(), pairs1.size());
                for (int i = 0; i < size; i++) {
                    Row row = new Row();
                    if(i < pairs0.size()) {
                        row.odds.add(pairs0.get(i).first);
                        row.odds.add(pairs0.get(i).second);
                        added = true;
                    } else {
                        row.odds.add(null);
                        row.odds.add(null);
                    }
                    if(i < pairs1.size()) {
                        row.odds.add(pairs1.get(i).first);
                        row.odds.add(pairs1.get(i).second);
                        added = true;
                    } else {
                        row.odds.add(null);
                        row.odds.add(null);
                    }
                    filter.rows.add(row);
                }
            } else {
                List<Pair<Odd, Odd>> pairs = pairUnderOver(odds, 0);
                for (int i = 0; i < pairs.size(); i++) {
                    Row row = new Row();
                    row.odds.add(pairs.get(i).first);
                    row.odds.add(pairs.get(i).second);
                    filter.rows.add(row);
                    added = true;
                }

                pairs = pairUnderOver(odds, 1);
                for (int i = 0; i < pairs.size(); i++) {
                    Row row = new Row();
                    row.odds.add(pairs.get(i).first);
                    row.odds.add(pairs.get(i).second);
                    filter.rows.add(row);
                    added = true;
                }
            }
        } else if(filter.id >= 103 && filter.id <= 154) {
            Collections.sort(odds, new Comparator<Odd>() {
                public int compare(Odd o1, Odd o2) {
                    double result = o1.valueNumber - o2.valueNumber;
                    if(result == 0)
                        return o1.compareTo(o2);
                    else
                        return result > 0 ? 1 : -1;
                }
            });

            Row currentRow = null;
            for (Odd odd : odds) {
                // On phones this condition is always true, so every odd opens a new row.
                if(currentRow == null || (Constants.TABLET && currentRow.odds.size() == 2) || !Constants.TABLET) {
                    currentRow = new Row();
                    filter.rows.add(currentRow);
                }
                currentRow.odds.add(odd);
                added = true;
            }
        }
        else if(filter.id == 7 && !Constants.TABLET) {
            added = collectOddsPairs(odds, filter);
        } else if(filter.id == 4 && !Constants.TABLET) {
            // This sorts filter.odds, which is the list collectOddsPairsSingleLine reads; odds
            // with an order other than 0 or 2 are not shown, and order-0 rows come before order-2
            // rows.
            Collections.sort(filter.odds, new Comparator<Odd>() {
                public int compare(Odd o1, Odd o2) {
                    return Double.compare(o1.additionalRaw, o2.additionalRaw);
                }
            });
            added = collectOddsPairsSingleLine(filter, 0);
            // |= keeps the result true if either call placed an odd.
            added |= collectOddsPairsSingleLine(filter, 2);
        } else {
            Row currentRow = null;
            Odd prevOddPlayerOne = null;
            // Default layout: a new row starts at the first odd, whenever row_id differs from the
            // previous odd's, or after four odds; e.g. row_ids 1,1,1,1,1,2 give rows of 4, 1 and
            // 1.
            int columnsInRow = 4;
            for (Odd odd : odds ) {
                if( currentRow == null || (prevOddPlayerOne != null && prevOddPlayerOne.row_id != odd.row_id) || columnsInRow <= 0 ) {
                    currentRow      = new Row();
                    columnsInRow    = 4;
                    filter.rows.add(currentRow);
                }
                currentRow.odds.add(odd);
                columnsInRow --;
                prevOddPlayerOne = odd;
                added = true;
            }
        }

        return added;
    }

    // puts the filter's odds with the given order into rows of two
    private static boolean collectOddsPairsSingleLine(Filter filter, int oddOrder) {
        // Reads filter.odds in its current order; a full row is closed by resetting currentRow, so
        // an odd left over at the end sits alone in the last row.
        boolean added = false;
        Row currentRow = null;
        for (Odd odd : filter.odds) {
            if (odd.order == oddOrder) {
                if(currentRow == null) {
                    currentRow = new Row();
                    filter.rows.add(currentRow);
                }

                currentRow.odds.add(odd);
                if(currentRow.odds.size() > 1) {
                    currentRow = null;
                }
                added = true;
            }
        }
        return added;
    }
    /**
     * Sorts by the team taken from the code, then by natural order, and starts a new row whenever
     * row_id differs from the previous odd's, with no limit on row length.
     */
    private static boolean collectOddsPairs(List<Odd> odds, Filter filter) {
        Collections.sort(odds, new Comparator<Odd>() {
            public int compare(Odd o1, Odd o2) {
                int result = o1.getTeamFromCode() - o2.getTeamFromCode();
                if(result == 0)
                    return o1.compareTo(o2);
                return result;
            }
        });
        boolean added = false;
        Row currentRow = null;
        Odd prevOddPlayerOne = null;
        for (Odd odd : odds) {
            if (prevOddPlayerOne == null || prevOddPlayerOne.row_id != odd.row_id) {
                currentRow = new Row();
                filter.rows.add(currentRow);
            }

            currentRow.odds.add(odd);

            prevOddPlayerOne = odd;
            added = true;
        }
        return added;
    }

    /**
     * Without translations the label uses the shared SportInfo strings; with translations,
     * football uses them with English defaults and every other sport uses the "quarter" and "sets"
     * entries.
     */
    static String parsePeriod(int sport_id, String liveLang, JSONObject translations, JSONObject data) {
        if ( sport_id == SportInfo.E_SPORTS )
            return "";

        String period = "";
        double dvalue;
        int value;

        // optDouble gives NaN for a missing "period"; the cast then yields 0 and the comparison
        // with NaN is false, so period 0 is used.
        if(translations == null) {
            dvalue = data.optDouble("period");
            value = (int) dvalue;
	        // A fractional part above 0.4 means no label; e.g. 2.5 returns "", while 2.3 is
	        // treated as 2.
	        if(dvalue - value > 0.4)
	            return "";

            switch (sport_id) {
                // Football values 1–2 are halves, 3–4 are extra-time halves numbered from 1 (4
                // gives "2 …"), and 5 is penalties; any other value falls through to the generic
                // label after the switch.
                case SportInfo.FOOTBALL:
                    if(value == 1 || value == 2) {
                        period = String.format("%d %s", value, SportInfo.translations.optString("scorebox_quarter_football_short"));
                        return period;
                    } else if(value == 3 || value ==  4) {
                        period = String.format("%d %s", value - 2, SportInfo.translations.optString("scorebox_football_overtime"));
                        return period;
                    } else if(value == 5) {
                        period = String.format("%s", SportInfo.translations.optString("penalties"));
                        return period;
                    }
                    break;
                case SportInfo.BEACH_VOLLEYBALL: case SportInfo.BADMINTON: case SportInfo.TENNIS: case SportInfo.VOLLEYBALL:
                    // Set-based sports use the text keyed by the set number, e.g. value 3 reads
                    // "scorebox_tennis_set_3", and get an empty string when that key is absent.
                    period = SportInfo.translations.optString(String.format("scorebox_tennis_set_%d", value));
                    return period;
            }

            period = String.format("%d %s", value, SportInfo.getQuoterPeriodName(sport_id, liveLang));
            return period;
        }

        // Football with translations uses the same numbering; values outside 1–5 fall through to
        // the generic path below.
        if( SportInfo.FOOTBALL == sport_id) {
	        dvalue = data.optDouble("period");
            value = (int)dvalue;
            if(dvalue - value > 0.4)
                return "";

            if(value == 1 || value == 2) {
                period = String.format("%d %s", value, translations.optString("quarter", "half"));
                return period;
            } else if(value == 3 || value == 4) {
                period = String.format("%d %s", value - 2, translations.optString("overtime", "ET half"));
	            return period;
            } else if(value == 5) {
		        period = String.format("%s", translations.optString("penalties", "penalties"));
                return period;
            }
        }

        // The period number is the count of keys in "p" when that object is present, otherwise the
        // integer "period", which is 0 when missing.
        final JSONObject p  = data.optJSONObject("p");
        value = p != null ? p.length() : data.optInt("period");
        period = translations.optString("quarter");
        // An empty "quarter" translation gives an empty label rather than a bare number; e.g.
        // value 2 with "quarter" = "Q" gives "2 Q".
        period = period.length() > 0 ? value + " " + period : "";

        final JSONObject sets = translations.optJSONObject("sets");
        // A non-empty "sets" entry keyed by the number replaces that label.
        if(sets != null ) {
            final String setName = sets.optString("" + value);
            if( setName != null && setName.length() > 0)
                return setName;
        }

        return period;
    }

}
