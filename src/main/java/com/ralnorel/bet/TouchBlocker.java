/*
 * A RelativeLayout that swallows every touch: dispatchTouchEvent reports the event as handled
 * without passing it on, so neither the layout nor its children react.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchBlocker extends RelativeLayout {

	public TouchBlocker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchBlocker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchBlocker(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return true;
	}
}
