/*
 * Static helpers that read values out of org.json objects: a live flag with a fallback key, a
 * nested object stored either as an object or as JSON text, a localized string, and a running
 * match timer. Missing or unusable values give an empty object, an empty string, false or null
 * instead of failing. The exception is getObject, which can throw when the JSON text is malformed.
 */
package com.ralnorel.bet;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Parser
{
    static final boolean log = false;

    public static boolean isTournamentLive(JSONObject tournament)
    {
        // When "live" is present and not null, its value is used. Otherwise "tournamet_live" is
        // read. Both default to false.
        if(!tournament.isNull("live")) return tournament.optBoolean("live", false);
        else return tournament.optBoolean("tournamet_live", false);
    }

    /**
     * Returns an empty object when the key is missing, when the value is JSON null or a number,
     * when the string is empty, or when the text parses to something other than an object such as
     * an array. JSONTokener throws on malformed text, and the exception propagates to the caller.
     */
    public static JSONObject getObject(JSONObject object, String key) throws Exception
    {
        if(!object.has(key)) return new JSONObject();

        Object data = object.get(key);

        if(data instanceof String)
        {
            String dataString = (String)data;

            if(dataString.isEmpty()) return new JSONObject();

            JSONTokener jsonTokener = new JSONTokener(dataString);
            Object items = jsonTokener.nextValue();

            if(items instanceof JSONObject) return (JSONObject) items;
            else return new JSONObject();
        }
        else if(data instanceof JSONObject)
        {
            return (JSONObject) data;
        }

        return new JSONObject();
    }

    /**
     * A plain string value is returned as it is. Any other present value is read as text and
     * parsed as an object of locale codes. Example: title {"en":"Final","de":"Finale"} gives
     * "Finale" for "de" and "Final" for "fr". It gives "" when neither entry exists.
     */
    public static String parseString(JSONObject json, String name, String localeCode)
    {
        if(json.opt(name) instanceof String)
        {
            return json.optString(name);
        }
        else if(json.has(name))
        {
            if(json.isNull(name)) return "";

            try
            {
                JSONTokener tokener = new JSONTokener(json.optString(name));
                JSONObject items = new JSONObject(tokener);

                if(items.has(localeCode)) return items.optString(localeCode);
                else return items.optString("en");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Reached only when parsing fails. The stack trace is printed and the raw text is
            // returned.
            return json.optString(name);
        }

        return "";
    }

    /**
     * Returns null when the timer is not running or the sport is neither basketball nor football.
     * Example: ms=60000, tm2=1000, now=11000. Basketball counts down to 50000; football counts up
     * to 70000.
     */
    public static TimerLabels.Timer parseTimer(JSONObject timer_info, int sportId, long now)
    {
        // Both values default to 0 when the keys are missing.
        long ms = timer_info.optLong("ms");
        long tm = timer_info.optLong("tm2");
        TimerLabels.Timer timer = null;

        if(timer_info.optBoolean("isRunning"))
        {
            long time;

            timer = new TimerLabels.Timer();

            if(sportId == SportInfo.BASKETBALL)
            {
                time = ms - (now - tm);
                timer.time_type = TimerLabels.Timer.BACK;
            }
            else if(sportId == SportInfo.FOOTBALL)
            {
                time = ms + (now - tm);
                timer.time_type = TimerLabels.Timer.FRONT;
            }
            else return null;

            timer.time = time;
            // updated_time is the wall clock at parse time, taken separately from the now
            // argument.
            timer.updated_time = System.currentTimeMillis();
        }

        return timer;
    }
}
