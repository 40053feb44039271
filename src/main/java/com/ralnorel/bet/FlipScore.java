/*
 * A row of FlipCard children that shows a string right-aligned, one character per card, passing
 * its animation time to every card.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FlipScore extends LinearLayout {
	private float time;

	public FlipScore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlipScore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlipScore(Context context) {
		super(context);
	}

	public void setAnimationTime(float time) {
		this.time = time;
	}

	void show(String v) {
		int j = v.length() - 1;
		int size = getChildCount();
		// Walks cards from the right with j on the last character; surplus cards get a "0" only
		// when the string has one character, e.g. "5" on 3 cards shows "05" and hides the first
		// card, while "12" hides it.
		for (int i = size - 1; i >= 0; i--, j--) {
			// Every child must be a FlipCard, or the cast throws.
			FlipCard v1 = (FlipCard) getChildAt(i);
			v1.setAnimationTime(time);
			if (j < 0) {
				if (j > v.length() - 3) {
					v1.setVisibility(View.VISIBLE);
					v1.flipTo("0");
				} else {
					v1.setVisibility(View.GONE);
				}
			} else {
				v1.setVisibility(View.VISIBLE);
				v1.flipTo("" + v.charAt(j));
			}
		}
	}
}
