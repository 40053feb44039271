/*
 * A RelativeLayout that measures itself once while attached: once both measured sizes are
 * positive, later passes keep them, and detaching clears them so the next attachment measures
 * again.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasureOnce extends RelativeLayout {

	public MeasureOnce(Context context) {
		super(context);
	}


	public MeasureOnce(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public MeasureOnce(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: after a first pass gives 1080x200, a later pass with a 720-wide spec still
		// yields 1080x200.
		if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0) 
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onDetachedFromWindow() {
		setMeasuredDimension(0, 0);
		super.onDetachedFromWindow();
	}
}
