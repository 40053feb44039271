/*
 * Draws a row of equal-width numbered cells, one per step, and colors each cell and its number by
 * whether its 1-based position comes before, at or after the current step. Colors come from the
 * field defaults or, when the view is inflated from XML, from the StepIndicator styleable.
 * setState changes the step and count used by the next draw, and setTypeface sets the font and the
 * centered alignment that the numbers rely on.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StepIndicatorRectangular extends View {

	/**
	 * One Paint is reused for fills, outlines and text, so each drawing step sets its own style
	 * and color before it draws.
	 */
	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private int current = 1;
	private int count = 5;
	private int back_color_prev = 0xfff19262;
	private int back_color_cur = 0xfff46624;
	private int back_color_next = 0xffffffff;
	private int divider_color = 0xffdedede;
	private int text_color_prev = 0xffffffff;
	private int text_color_cur = 0xff5e5e5e;
	private int text_color_next = 0xff5e5e5e;

	public StepIndicatorRectangular(Context context) {
		super(context);
		Initialize();
	}

	public StepIndicatorRectangular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFrom(attrs);
		Initialize();
	}
	
	public StepIndicatorRectangular(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFrom(attrs);
		Initialize();
	}
	
	/**
	 * Runs only from the XML constructors and overwrites all seven color fields, so a color
	 * missing from the XML gets the fallback passed here rather than the field initializer.
	 */
	void setFrom( AttributeSet attrs ) {
		TypedArray attributes = getContext().obtainStyledAttributes( attrs, R.styleable.StepIndicator, 0, 0);
		try {
			back_color_prev = attributes.getColor( 2, 0x00000000 );
			back_color_cur = attributes.getColor( 0, 0x00000000 );
			back_color_next = attributes.getColor( 1, 0x00000000 );
			text_color_prev = attributes.getColor( 6, 0x00000000 );
			text_color_cur = attributes.getColor( 4, 0x00000000 );
			text_color_next = attributes.getColor( 5, 0x00000000 );
			divider_color = attributes.getColor( 3, 0x00000000 );
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally  {
			attributes.recycle();
		}
	}
	
	public void setState( int current, int count ) {
		this.current = current;
		this.count = count;
	}
	
	private void Initialize() {
		paint.setStyle( Paint.Style.FILL_AND_STROKE );
		paint.setColor( Color.WHITE );
		paint.setStrokeWidth( 1f );
	}
	
	void setTypeface( Typeface tf ) {
		paint.setTypeface( tf );
		paint.setTextAlign( Paint.Align.CENTER );		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int sz = getBottom()-getTop();
		// Width of one cell: for a 500-pixel-wide view with count 5 it is 100, so cell 3 spans x
		// 200 to 300.
		final float of = ( getRight() - getLeft() ) / (float)count;
		paint.setTextSize( (int)(sz*0.4) );
		paint.setStyle( Paint.Style.STROKE );
		{			
			float x_start = 0;
			for ( int i = 0; i < count;  ++i ) {
				final int pos = i+1;
				if ( pos < current ) paint.setColor( back_color_prev );
				else if ( pos == current ) paint.setColor( back_color_cur );
				else paint.setColor( back_color_next );				
				paint.setStyle( Paint.Style.FILL );
				final float x_end = x_start + of; 
				// Each cell is filled with its state color and then outlined in the divider color,
				// so the outlines of neighbouring cells form the dividers.
				canvas.drawRect( x_start, 0, x_end, 0+sz , paint );
				paint.setStyle( Paint.Style.STROKE );
				paint.setColor( divider_color );
				canvas.drawRect( x_start, 0, x_end, 0+sz, paint );
				x_start = x_end;
			}
		}
		{ 
			float lx = 0;
			for ( int p = 1; p <= count;  ++p ) {
				if ( p < current ) paint.setColor( text_color_prev );
				else if ( p == current ) paint.setColor( text_color_cur );
				else paint.setColor( text_color_next );
				paint.setStyle( Paint.Style.FILL );			
				final String idx = ""+p;
				// The number is centered in its cell, using the center alignment set by
				// setTypeface, with its baseline at 65% of the height; for cell 3 above it sits at
				// x 250.
				canvas.drawText( idx, (int)(lx+of*0.5), (int)(sz*0.65), paint );
				lx += of;
			}
		}
	}
}
