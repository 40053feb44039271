/*
 * Button variant that installs the text-only listener when none was set, then runs the parent
 * inflation, whose null check keeps that listener.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;

public class CustomImageTextButtonNew extends CustomImageTextButton {
	public CustomImageTextButtonNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageTextButtonNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageTextButtonNew(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		if (listener == null)

			setStateChangeListener(changeText());
		super.onFinishInflate();
	}
}
