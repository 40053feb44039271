/*
 * A RelativeLayout that shows each touch event to a listener before normal dispatch. When the
 * listener returns true, the layout takes the touch stream away from its children at the next
 * interception check.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchListener extends RelativeLayout {

	private boolean interrupt = false;
	
	public TouchListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchListener(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The flag is overwritten on every event, so it holds only the latest answer from the
		// listener.
		if ( listener != null ) interrupt = listener.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The flag is cleared once it is used, so one true answer intercepts only once; the
		// children then receive ACTION_CANCEL.
		if ( interrupt ) {
			interrupt = false;
			return true;			
		} else 
			return false;
	}
	
	interface Listener {
		boolean onTouch( MotionEvent ev );
	}
	
	private Listener listener;
	
	public void setListener( Listener listener ) {
		this.listener = listener;
	}
}
