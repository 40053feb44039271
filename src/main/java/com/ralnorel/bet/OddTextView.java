/*
 * TextView that draws a small filled triangle at its right edge after its normal text. A
 * green-style up arrow (state 1) or down arrow (state 2) is taken from the up and down colour
 * resources, and state 0 draws nothing. up, down and none change the state and use postInvalidate,
 * so they may be called off the UI thread.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class OddTextView extends TextView
{

    public OddTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    public OddTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public OddTextView( Context context )
    {
        super( context );
        init();
    }

    private void init()
    {
        paint.setStyle( Paint.Style.FILL );
        paint.setAntiAlias( true );
    }


    void up()
    {
        state = 1;
        postInvalidate();
    }

    void down()
    {
        state = 2;
        postInvalidate();
    }

    void none()
    {
        state = 0;
        postInvalidate();
    }

    final Path path = new Path();
    final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
    /**
     * New views start in state 1 and show the up arrow until none or down is called.
     */
    int state = 1;

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        if( state==1)
        {
            paint.setColor( getResources().getColor( R.color.up ));
            // The triangle is sized from the view height. For a 70 px view, height = 70/3.5 = 20
            // and width = 20·20/14 ≈ 28.57, truncated to 28. The apex is at x = viewWidth − 28, so
            // the base spans x ± 14 and ends 14 px inside the right edge, centred vertically.
            int height = ( int )((( float )getHeight())/3.5f );
            int width = ( int )(((( float )height)*20f)/14f );
            int x = getWidth()-width;
            int y = getHeight()/2;

            path.reset();
            path.setFillType( Path.FillType.EVEN_ODD );
            path.moveTo(    x, y-height/2 );
            path.lineTo(x+width/2, y+height/2 );
            path.lineTo( x-width/2, y+height/2 );
            path.moveTo(    x, y-height/2 );
            path.close();

            canvas.drawPath( path, paint );
        }
        else if( state==2)
        {
            paint.setColor( getResources().getColor( R.color.down ));
            int height = ( int )((( float )getHeight())/3.5f );
            int width = ( int )(((( float )height)*20f)/14f );
            int x = getWidth()-width;
            int y = getHeight()/2;
            path.reset();
            path.setFillType( Path.FillType.EVEN_ODD );
            // For the down arrow, the apex is at the bottom and the base is at the top, mirroring
            // the up arrow.
            path.moveTo(    x, y+height/2 );
            path.lineTo(x+width/2, y-height/2 );
            path.lineTo( x-width/2, y-height/2 );
            path.lineTo( x, y+height/2 );
            path.close();

            canvas.drawPath( path, paint );
        }
    }
}
