/*
 * Paints a filled highlight behind one chosen child and two-tone divider lines between children,
 * then lets the children draw over them. Callers set the three colours with setColors, an inset
 * with setPadding, and the highlighted index with setActive, which also requests a redraw. All
 * three colours stay zero until setColors is called. dispatchDraw reuses a single Paint and
 * switches its colour and style for each stroke, so every drawing step sets the colour it needs
 * first.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DividerLayoutNew extends LinearLayout {

	final Paint paint = new Paint();
	int topColor;
	int bottomColor;
	int activeColor;
	int padding;
	/**
	 * -1 matches no child index, so by default nothing is highlighted.
	 */
	int active = -1;
	
	public DividerLayoutNew(Context context) {
		super(context);
	}

	public DividerLayoutNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DividerLayoutNew(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	public void setColors(int ctop, int cbottom, int cactive) {
		topColor = ctop;
		bottomColor = cbottom;
		activeColor = cactive;
	}
	
	void setPadding(int dp) {
		// The value is used as a pixel inset at both ends of middle dividers in horizontal
		// orientation only; the vertical branch ignores it.
		padding = dp;
	}
	
	void setActive(int active) {
		this.active = active;
		invalidate();
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
        paint.setStyle(Paint.Style.STROKE);
        // Every draw in dispatchDraw sets its own colour first, so this value is replaced before
        // any line is drawn.
        paint.setColor(getContext().getResources().getColor(R.color.divider));
        paint.setAntiAlias(false);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
	
		int dividers = getShowDividers();
		
		if (getOrientation() == LinearLayout.VERTICAL) {
			int offset = 0;
			final int count = getChildCount();
			
			if ((dividers & SHOW_DIVIDER_BEGINNING) != 0) {
				paint.setColor(topColor);
				canvas.drawLine(0, 0, width, 0, paint);
			}
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
	
				// The band starts at the current offset before the offset advances, so it covers
				// exactly this child's slot.
				if (i == active) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(activeColor);
					canvas.drawRect(0, offset, width, offset + child.getHeight(), paint);
					// The style goes back to STROKE so the divider lines that follow are drawn as
					// lines, not fills.
					paint.setStyle(Paint.Style.STROKE);
				}
				// Only VISIBLE children advance the offset, so both INVISIBLE and GONE children
				// take no slot here, and margins are not counted.
				if (child.getVisibility() == View.VISIBLE && ((dividers & SHOW_DIVIDER_END) != 0 || i != count - 1)) {
					offset += child.getHeight();

					// The last child gets a single bottomColor line, while a middle divider is a
					// pair: bottomColor on the slot's last row and topColor on the next, e.g. a 48
					// px child gives lines at y=47 and y=48.
					if (i == count - 1) {
						paint.setColor(bottomColor);
						canvas.drawLine(0, offset - 1, width, offset - 1, paint);
					}
					else if ((dividers & SHOW_DIVIDER_MIDDLE) != 0) {
						paint.setColor(bottomColor);
						canvas.drawLine(0, offset - 1, width, offset - 1, paint);
						paint.setColor(topColor);
						canvas.drawLine(0, offset, width, offset, paint);
					}
				}
			}
		}
		else {
			final int count = getChildCount();
			
			if ((dividers & SHOW_DIVIDER_BEGINNING) != 0) {
				paint.setColor(topColor);
				canvas.drawLine(0, 0, 0, height, paint);
			}
			
			int offset = 0;
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);

				if (i == active) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(activeColor);
					canvas.drawRect(offset, 0, offset + child.getWidth(), height, paint);
					paint.setStyle(Paint.Style.STROKE);
				}
				if (child.getVisibility() == View.VISIBLE && ((dividers & SHOW_DIVIDER_END ) != 0 || i != count - 1)) {
					offset += child.getWidth();

					if (i == count - 1) {
						paint.setColor(bottomColor);
						canvas.drawLine(offset, 0, offset, height, paint);
					}
					else if ((dividers & SHOW_DIVIDER_MIDDLE) != 0) {
						paint.setColor(bottomColor);
						// Middle dividers are inset by padding at both ends: with a height of 60
						// and padding of 10, they run from y=10 to y=50.
						canvas.drawLine(offset - 1, padding, offset - 1, height - padding, paint);
						paint.setColor(topColor);
						canvas.drawLine(offset, padding, offset, height - padding, paint);
					}
				}
			}
		}

		// Children paint last, so they cover the band and lines wherever they overlap.
		super.dispatchDraw(canvas);
	}
}
