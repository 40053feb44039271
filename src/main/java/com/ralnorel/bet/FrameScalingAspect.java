/*
 * Measures like a FrameLayout, then passes its children to Scale.saveChildren once, at the first
 * non-zero size. It calls Scale.scaleChildrenWidth again each time the measured width changes, and
 * re-measures afterwards.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameScalingAspect extends FrameLayout
{


	private final String LOG_TAG = "FrameScalingAspect";

	int lastWidth = 0;
	int lastHeight = 0;
	boolean first = true;

	int lastWidthSpec;
	int lastHeightSpec;

	
	public FrameScalingAspect(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FrameScalingAspect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FrameScalingAspect(Context context)
	{
		super(context);
	}

	/**
	 * Zeroing lastWidth forces the next measure pass to rescale, even when the width has not
	 * changed.
	 */
	void clearScaling() {
		lastWidth = 0;
		requestLayout();
	}

	@Override
	protected void onMeasure(int wms, int hms)
	{
		super.onMeasure(wms, hms);
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();

		this.lastHeight = h;
		
		// A zero size skips everything, including the one-time save, until a real size arrives.
		if (h == 0 ||   w == 0) {
            return;			
		}
		
		if (this.first) {
			Scale.saveChildren(this);
			first = false;
		}
		
		if (this.lastWidth != w) {
			Scale.scaleChildrenWidth(this);
			// Re-measures so this frame's size reflects the rescaled children. lastWidth is
			// updated last, so the scaling runs once per width.
			super.onMeasure(wms, hms);
			this.lastWidth = w;
		}
	}
}
