/*
 * Models one sporting event, with its odds grouped by filter id. updateFromNewLive fills the event
 * from a server JSON object, calling update first for the title and teams and then reading the
 * dates, flags and stream source. Odds arrive separately through addOdd, which keeps each filter's
 * list sorted with Odd.compareTo. The lookup methods scan those lists by row_id and order, and
 * main odds sit in row 300 or row 100. Events sort with the larger order value first.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.Parser;
import com.ralnorel.bet.SettingsState;
import com.ralnorel.bet.Stream;
import com.ralnorel.bet.TimerLabels;
import com.ralnorel.bet.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Event implements Comparable<Event>
{
    public interface EventMatcher
    {
        boolean match(Event event);
    }

    public int id;

    public int tournament_id;

    public String sport_title;
    public int sport_id;

    public String country_title;
    public String homeText;
    public String awayText;
    public String event_title;
    public String tournament_title;
    public String dateString;
    public Date date;

    public int max_amount;
    
    public boolean live;
    public boolean started;
    public boolean ended;

    /**
     * Keyed by Odd.filter, for example Filter.MAIN. Each list is re-sorted on every addOdd, so the
     * first match found by a scan is the lowest by variation, then row, then order.
     */
    public HashMap<Integer, List<Odd>> oddsList = new HashMap<>();
    public Stats stats;

    public Results results;

    public ArrayList<Message> messages;

    private String home;
    private String away;

    private int active;

    private String title;

    /**
     * Created with the event, so updateFromNewLive can call setHas and setType without a null
     * check.
     */
    public Stream stream = new Stream();

    public long order;

    public boolean toPrice;

    public int linked_id;

    public boolean inverted;

    public boolean hasMainOdds;

    /**
     * Reports false when no stats have been attached.
     */
    public boolean scoreCenter() { return stats != null ? stats.showScoreCenter : false; }

    /**
     * The event counts as started only when c_time is strictly after the start, so an equal time
     * is not started. date must already be set, as updateFromNewLive does just before calling
     * this.
     */
    void updateStarted(long c_time)
    {
        started = c_time - this.date.getTime() > 0;
    }

    private int count;

    public void setCount(int c)
    {
        count = c;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Tries the explicit title first, then "home - away" when away is non-empty, for example "A -
     * B". Otherwise it returns home alone, which can be empty or null.
     */
    public String getTitle()
    {
        if(title != null && title.length() > 0)
        {
            return title;
        }

        if(away != null && away.length() > 0)
        {
            return home + " - " + away;
        }

        return home;
    }

    public boolean high;

    public boolean outright;

    public boolean suspend;

    public TimerLabels.Timer timer;

    /**
     * optString gives "" for missing keys, which is why the empty-title fallback below works. When
     * the object has no teams, home, away and active are reset rather than left with values from
     * an earlier update.
     */
    public void update(JSONObject o, String lang)
    {
        sport_id = o.optInt("sport_id");
        title = o.optString("title");

        suspend = o.optBoolean("suspend", false);

        JSONObject teams = o.optJSONObject("teams");

        if(teams != null)
        {
            home = teams.optString("home");
            away = teams.optString("away");
            active =teams.optInt("active");
        }
        else
        {
            home = "";
            away = "";
            active = 0;
        }

        homeText = Parser.parseString(o, "player_1_text", lang);
        awayText = Parser.parseString(o, "player_2_text", lang);

        event_title = o.optString("title");

        // title may be empty; fall back to the team names
        if (event_title.length() == 0)
        {
            // With no teams object both names are "", so the title becomes " - ".
            event_title = homeTeam() + " - " + awayTeam();
        }
    }

    public int sportId()
    {
        return sport_id;
    }

    public String homeTeam()
    {
        return home;
    }

    public String awayTeam()
    {
        return away;
    }

    public int active()
    {
        return active;
    }

    public boolean valid()
    {
        return (!ended && toPrice);
    }

    /**
     * Returns the stored list itself, or null when no odd with this filter has been added.
     */
    public List<Odd> getFilterOdds(int filter)
    {
        return oddsList.get(filter);
    }

    /**
     * If the filter has no list and the filter is 0, every list is searched and the first odd with
     * a matching id is removed. The method then returns immediately, so the loop never continues
     * over a list it has just changed; any exception in that path is swallowed. For other filters
     * without a list nothing happens.
     */
    public void removeFilterOdds(final int filter, final int id)
    {
        List<Odd> list = oddsList.get(filter);

        if(list == null)
        {
            if(filter == 0)
            {
                try
                {
                    for(Map.Entry<Integer, List<Odd>> entry : oddsList.entrySet())
                    {
                        List<Odd> l = entry.getValue();

                        for(Odd o : l)
                        {
                            if(o.id == id)
                            {
                                l.remove(o);
                                return;
                            }
                        }
                    }
                }
                catch(Exception e)
                {}
            }

            return;
        }

        for(Odd o : list)
        {
            if(o.id == id)
            {
                list.remove(o);

                // Stopping right after remove keeps the for-each from taking another step over the
                // modified list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Row 300 is used only when it exists in MAIN and hasMainOdds is set; otherwise row 100 is
     * used. Orders 0, 2 and 1 map to "team1", "team2" and "draw", and deleted odds are left out.
     * The result is null when neither row exists, and can be an empty map when every odd in the
     * row is deleted.
     */
    public Map<String, Odd> getMainAsOldJson()
    {
        if (hasRowOdds(Filter.MAIN, 300) && hasMainOdds)
        {
            Map<String, Odd> ret = new HashMap<>();

            Odd t1 = getMainFilterOdds(300, 0);

            if (t1 != null && t1.valid())
            {
                ret.put("team1", t1);
            }

            Odd t2 = getMainFilterOdds(300, 2);

            if(t2 != null && t2.valid())
            {
                ret.put("team2", t2);
            }

            Odd draw = getMainFilterOdds(300, 1);

            if(draw != null && draw.valid())
            {
                ret.put("draw", draw);
            }

            return ret;
        }
        else if (hasRowOdds(Filter.MAIN, 100))
        {
            Map<String, Odd> ret = new HashMap<>();

            Odd t1 = getMainFilterOdds(100, 0);

            if(t1 != null && t1.valid())
            {
                ret.put("team1", t1);
            }

            Odd t2 = getMainFilterOdds(100, 2);

            if(t2 != null && t2.valid())
            {
                ret.put("team2", t2);
            }

            Odd draw = getMainFilterOdds(100, 1);

            if(draw != null && draw.valid())
            {
                ret.put("draw", draw);
            }

            return ret;
        }

        return null;
    }

    public boolean hasRowOdds(int filter, int rowID)
    {
        List<Odd> list = oddsList.get(filter);

        if(list == null)
        {
            return false;
        }

        for(Odd o : list)
        {
            if(o.row_id == rowID)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Row 300 is tried only when hasMainOdds is set or the event is not live, and a miss there
     * falls back to row 100. For example, a live event with hasMainOdds false goes straight to row
     * 100.
     */
    public Odd getMainFilterOdds(int order)
    {
        Odd odd = null;

        if(hasMainOdds || !live)
        {
            odd = getFilterOdds(Filter.MAIN, 300, order);

            if(odd != null)
            {
                return odd;
            }
        }

        return getFilterOdds(Filter.MAIN, 100, order);
    }

    public Odd getMainFilterOdds(int rowID, int order)
    {
        return getFilterOdds(Filter.MAIN, rowID, order);
    }

    public Odd getFilterOdds(int filter, int rowID, int order)
    {
        List<Odd> list = oddsList.get(filter);

        if(list == null)
        {
            return null;
        }

        for(Odd o : list)
        {
            if(o.row_id == rowID && o.order == order)
            {
                return o;
            }
        }

        return null;
    }

    /**
     * Ignores row_id. Because the list is sorted, this returns the odd with the given order in the
     * lowest variation and row.
     */
    public Odd getFilterOdds(int filter, int order)
    {
        List<Odd> list = oddsList.get(filter);

        if(list == null)
        {
            return null;
        }

        for(Odd o : list)
        {
            if(o.order == order)
            {
                return o;
            }
        }

        return null;
    }

    /**
     * Odd has no equals method, so contains compares references. A different instance with the
     * same fields is added as a separate entry. Sorting after each add keeps the scan-based
     * lookups returning the lowest-sorted match.
     */
    public void addOdd(Odd odd)
    {
        List<Odd> list = oddsList.get(odd.filter);

        if(list == null)
        {
            list = new ArrayList<>();

            oddsList.put(odd.filter, list);
        }

        if(!list.contains(odd))
        {
            list.add(odd);
        }

        Collections.sort(list);
    }

    public boolean showStream(int size)
    {
        return stream.show(size);
    }

    public boolean isLive()
    {
        return live;
    }

    public boolean isStarted()
    {
        return isLive() && started;
    }

    /**
     * Passes the arguments in reverse, so a larger order sorts first. For example, orders 5 and 3
     * put the 5 event ahead.
     */
    @Override
    public int compareTo(Event event)
    {
        return Event.OrderCompare(event.order, order);
    }

    /**
     * Counts the deleted odds in the MAIN list, and gives 0 when that list does not exist.
     */
    public int countInvalidMainOdds()
    {
        int ret = 0;

        List<Odd> list = oddsList.get(Filter.MAIN);

        if(list != null)
        {
            for(Odd o : list)
            {
                if(!o.valid())
                {
                    ret++;
                }
            }
        }

        return ret;
    }

    public void updateFromNewLive(JSONObject o, long now, String lang) throws Exception
    {
        // Must run first. It sets the title, teams and sport, and then the fields below overwrite
        // or extend what it set.
        update(o, lang);

        dateString = o.optString("date_start");

        // The raw server string has to be parsed before dateString is replaced with its display
        // form on the next line. Swapping the two lines would parse the reformatted text.
        date = Utils.getDateFromServerTimeNew(dateString);
        dateString = SettingsState.serverLiveToDateNew(dateString);

        live = o.optBoolean("is_live");

        max_amount = o.optInt("max_amount");

        order = o.optLong("order");
        stream.setHas(o.optBoolean("has_stream"));

        linked_id = o.optInt("linked_id");
        inverted = o.optBoolean("inverted");

        // A missing key defaults to true, which lets getMainAsOldJson and getMainFilterOdds use
        // row 300.
        hasMainOdds = o.optBoolean("has_three_main_odds", true);

        ended = o.optBoolean("ended", false);
        // A missing key defaults to true, and valid() needs it to be true.
        toPrice = o.optBoolean("to_price", true);

        updateStarted(now);

        setCount(o.optInt("count", 0));

        sport_title = Parser.parseString(o, "sport_title", lang);
        country_title = Parser.parseString(o, "country_name", lang);
        tournament_title = Parser.parseString(o, "tournament_name", lang);

        high = o.optBoolean("high_stakes");
        outright = o.optBoolean("outright", false);

        suspend = o.optBoolean("suspend", false);

        // Known sources map to Stream constants, and an unrecognised non-empty source is left as
        // type 0. An empty or missing source sets type 255.
        String s = o.optString("stream_source");

        if(s != null && !s.isEmpty())
        {
            stream.setType(0);

            switch (s)
            {
                case "unas":
                    stream.setType(Stream.UNAS);
                    break;
                case "img_dge":
                    stream.setType(Stream.IMG);
                    break;
                case "perform":
                    stream.setType(Stream.PERFORM);
                    break;
                case "nubo_tv":
                    stream.setType(Stream.NUBO);
                    break;
            }
        }
        else
        {
            stream.setType(255);
        }
    }

    /**
     * Returns only the sign of lhs - rhs, for example 1 for (5, 3), so callers never see the raw
     * long difference.
     */
    public static int OrderCompare(long lhs, long rhs)
    {
        long l = lhs - rhs;

        if(l > 0)
        {
            return 1;
        }
        else if(l < 0)
        {
            return -1;
        }
        
        return 0;
    }
}
