/*
 * Image-text button that fires its listener only on a confirmed single tap, not on every touch. A
 * GestureDetector receives every touch event, and when a tap is confirmed the button enters its
 * pressed state through onDown and then calls the inherited listener. It replaces the base class's
 * init with this touch handling.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OptionsButton extends CustomImageTextButton
{
    public OptionsButton( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public OptionsButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public OptionsButton( Context context )
    {
        super( context );
    }

    @Override
    protected void init()
    {
        setClickable( true );
        setFocusableInTouchMode( true );

        gestureDetector = new GestureDetector( getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed (MotionEvent e)
            {
                // onSingleTapConfirmed fires only after the double-tap timeout passes, so the
                // click is slightly delayed; the tap is consumed even when no listener is set.
                if( listener!=null )
                {
                    OptionsButton.this.onDown();

                    listener.onClick( OptionsButton.this );
                }

                return true;
            }
        } );


        // All touch events go to the detector, and its return value decides whether the touch is
        // consumed.
        setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent motionEvent )
            {
                return gestureDetector.onTouchEvent( motionEvent );
            }
        } );





    }
}
