/*
 * A FrameLayout that adds no behavior of its own; its three constructors only pass their arguments
 * on, so it can be inflated from XML.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class StopScalingFrame extends FrameLayout {

	public StopScalingFrame(Context context) {
		super(context);
	}

	public StopScalingFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public StopScalingFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
