/*
 * Tracks the latest value of each odd by id, together with the previous value, so callers can tell
 * whether it moved up or down. Updates with a timestamp no newer than the stored one are ignored.
 */
package com.ralnorel.bet;

import java.util.HashMap;

public class OddsManager
{
    final HashMap<Integer, Odd> odds = new HashMap<>(  );
    static class Odd
    {
        double lastValue;
        double value;
        long time;

        boolean up()
        {
            return value>lastValue;
        }

        boolean down()
        {
            return value<lastValue;
        }
    }
    /**
     * Parses the id and value, so malformed strings throw NumberFormatException.
     */
    public Odd add(String id, String sValue, long time)
    {
        return add( Integer.parseInt( id ), Double.valueOf(sValue), time );
    }

    /**
     * On the first sighting, value and lastValue are equal, so both up and down are false. For
     * example, add(7, 1.5, 1000) then add(7, 1.8, 2000) gives up() true and time 2000. A later
     * add(7, 1.8, 5000) keeps the direction, because only 3000 has passed since that change.
     * add(7, 1.8, 6500) is 4500 after it, so lastValue resets to 1.8 and the direction clears.
     */
    public Odd add( int id, double value, long time )
    {
        Odd odd = odds.get( id );
        if(odd == null)
        {
            odd = new Odd(  );
            odd.lastValue = value;
            odd.value = value;
            odd.time = time;
            odds.put( id, odd );
        }
        else
        {
            // time only advances on a change or a reset, so the 4000 window is measured from the
            // last recorded change, not from the latest update.
            if(time>odd.time)
            {
                if( odd.value != value)
                {
                    odd.time = time;
                    odd.lastValue = odd.value;
                }
                else if(time-odd.time>4000)
                {
                    odd.time = time;
                    odd.lastValue = odd.value;
                }
                odd.value = value;
            }
        }
        return odd;
    }
}
