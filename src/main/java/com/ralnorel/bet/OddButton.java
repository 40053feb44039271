/*
 * Helpers for the odd views inside event rows. Each row holds an optional odd_button child and an
 * optional lock view. The show methods switch between the lock and the button. The init methods
 * sync the button with the BetslipManager's current selection, then route taps to toggle.
 */
package com.ralnorel.bet;

import android.view.View;

import com.ralnorel.bet.event.Odd;

public class OddButton
{
    /**
     * Returns the odd_button child, or the passed view itself when the layout has no such child.
     */
    public static View getButton(View v)
    {
        View button = v.findViewById( R.id.odd_button);
        if(button != null)
            return button;
        else
            return v;
    }

    static void showLock(View v)
    {
        v.setVisibility( View.VISIBLE );
        // INVISIBLE keeps the button's space in the layout, so the row does not shift when the
        // lock appears. When there is no odd_button child, getButton returns v, so v itself ends
        // up invisible.
        getButton(v).setVisibility(View.INVISIBLE);
        View lock = v.findViewById(R.id.lock);
        if(lock!=null)
            lock.setVisibility(View.VISIBLE);
    }

    static void showButton(View v)
    {
        v.setVisibility(View.VISIBLE);
        getButton(v).setVisibility(View.VISIBLE);

        View lock = v.findViewById(R.id.lock);
        if(lock!=null)
            lock.setVisibility(View.INVISIBLE);
    }

    static void show( View v, boolean lock )
    {
        if( lock )
            showLock( v );
        else
            showButton( v );
    }

    public static void initOddButtonClick( final BetslipManager betslipManager, final Odd odd, View view)
    {
        final View odd_button = getButton(view);

        odd_button.setVisibility(View.VISIBLE);
        odd_button.setClickable(true);
        // The betslip state is applied before the click listener is set, so the button already
        // shows whether this odd is selected. The same button instance is passed to toggle so the
        // manager can update it.
        betslipManager.setState( odd.id, odd_button);
        odd_button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                betslipManager.toggle( odd, odd_button);
            }
        });
    }

    /**
     * Does the same wiring as initOddButtonClick.
     */
    public static void initOddTabletButtonClick( final BetslipManager betslipManager, final Odd odd, View view)
    {
        final View odd_button = getButton(view);

        odd_button.setVisibility(View.VISIBLE);
        odd_button.setClickable(true);
        betslipManager.setState( odd.id, odd_button );
        odd_button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                betslipManager.toggle( odd, odd_button);
            }
        });
    }
}
