/*
 * Wraps the latest results JSON for an event. update replaces the stored object and pulls out its
 * calcTime part, and the accessors read from these. update must run before any accessor, and ms,
 * tm_ms, send_ms and isRunning also need hasActiveTime to be true.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.Utils;

import org.json.JSONObject;

public class Results
{
    private JSONObject object;

    private JSONObject calcTime;

    String time()
    {
        return object.optString("time");
    }

    int active_team()
    {
        return object.optInt("active_team");
    }

    int period()
    {
        return object.optInt("period");
    }

    boolean hasActiveTime()
    {
        return calcTime != null;
    }

    public void update(JSONObject o)
    {
        object = o;
        calcTime = o.optJSONObject("calcTime");
    }

    long ms()
    {
        return calcTime.optLong("ms");
    }

    long tm_ms()
    {
        // Parses the "tm" timestamp as UTC live-server time and returns it in epoch milliseconds.
        return Utils.getDateFromLiveServerTimeUtc(calcTime.optString("tm")).getTime();
    }

    long send_ms()
    {
        return Utils.getDateFromLiveServerTimeUtc(calcTime.optString("send")).getTime();
    }

    boolean isRunning()
    {
        return calcTime.optBoolean("isRunning");
    }
}
