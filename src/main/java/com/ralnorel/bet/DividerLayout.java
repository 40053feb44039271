/*
 * Draws divider lines over a LinearLayout's children after they paint, using a colour read from
 * layout attributes. The constructors that take attributes read the colour through setFrom, and
 * onFinishInflate copies it into the shared Paint. dispatchDraw then walks the children and places
 * a line at the end of each child's slot, following the show-dividers flags. The Context-only
 * constructor leaves color at zero, and onFinishInflate runs only when the view is inflated from
 * XML.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DividerLayout extends LinearLayout {

	final Paint paint = new Paint();
	int color;
	
	public DividerLayout(Context context) {
		super(context);
	}

	public DividerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFrom(attrs);
	}

	public DividerLayout(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		setFrom(attrs);
	}

	protected void setFrom(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
		try {
			// Reads index 1 of the IconTextButton styleable and falls back to the divider colour
			// resource when that attribute is absent.
			color = a.getColor(1, getContext().getResources().getColor(R.color.divider));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Recycling in finally returns the TypedArray to the system even when reading the
			// colour throws.
			a.recycle();
		}
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAntiAlias(false);
        // The stroke is one dp wide in pixels, so a density of 2.0 gives a 2 px line.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		
		// Children paint first so the divider lines land on top of them.
		super.dispatchDraw(canvas);

		int dividers = getShowDividers();
		
		if (getOrientation() == LinearLayout.VERTICAL) {
			float offset = 0;
			final int count = getChildCount();
			
			if ((dividers & SHOW_DIVIDER_BEGINNING) != 0)
				canvas.drawLine(0, 0, width, 0, paint);
			
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				
				if (child.getVisibility() == View.GONE)
					continue;

				// The last child gets a line only when SHOW_DIVIDER_END is set; every earlier
				// child that is not GONE always advances the offset.
				if ((dividers & SHOW_DIVIDER_END) != 0 || i != count - 1) {
					float margin = 0;
					if (child.getLayoutParams() instanceof MarginLayoutParams) {
						MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
						margin = params.bottomMargin + params.topMargin;
					}
					
					// The offset adds the height plus top and bottom margins of every child that is not
					// GONE; an INVISIBLE child still takes its slot.
					// The line sits at offset - 1, the last pixel row of that slot. With 40 and 60
					// px children that each have 5 px margins, lines fall at y=49 and y=119.
					offset += child.getHeight() + margin;

					if ((dividers & SHOW_DIVIDER_MIDDLE) != 0) {
						float y = offset - 1;
						canvas.drawLine(0, y, width, y, paint);
					}
				}
			}
		}
		else {
			// The beginning line sits at x=0 and spans the full height.
			final int divider = 0;
			final int count = getChildCount();
			
			if ((dividers & SHOW_DIVIDER_BEGINNING) != 0)
				canvas.drawLine(divider, 0, divider, height, paint);
			
			int offset = 0;
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				
				if (child.getVisibility() != View.GONE && ((dividers & SHOW_DIVIDER_END) != 0 || i != count - 1)) {
					// Unlike the vertical branch, margins are not counted and the line sits at the
					// offset itself, so children 100 and 80 px wide put lines at x=100 and x=180.
					offset += child.getWidth();

					if ((dividers & SHOW_DIVIDER_MIDDLE) != 0) {
						final float x = offset;
						canvas.drawLine(x, 0, x, height, paint);
					}
				}
			}
		}
	}
}
