/*
 * Odds indexed by their integer id in a SparseArray: adding an odd replaces any earlier one with
 * the same id, null is ignored, and get returns null for unknown ids.
 */
package com.ralnorel.bet;

import android.util.SparseArray;

import com.ralnorel.bet.event.Odd;

public class Odds
{
    SparseArray<Odd> odds = new SparseArray<>();

    Odd get(int id)
    {
        return odds.get(id);
    }

    void add(Odd odd)
    {
        if(odd!=null)
            odds.put( odd.id, odd );
    }

}
