/*
 * Measures like a FrameLayout, then passes its children to Scale.saveChildren once, at the first
 * non-zero size. It calls Scale.scaleChildrenHeight again each time the measured height changes,
 * and re-measures afterwards so the frame's size reflects the rescaled children.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameScalingAspectHeight extends FrameLayout
{


	private final String LOG_TAG = "FrameScalingAspectHeigh";
	
	boolean first = true;
	int lastHeight = 0;

	
	public FrameScalingAspectHeight(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FrameScalingAspectHeight(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FrameScalingAspectHeight(Context context)
	{
		super(context);
	}


	@Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
			
	}
	
	@Override
	protected void onMeasure(int wms, int hms)
	{
		super.onMeasure(wms, hms);
		
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();

		
		// A zero size skips both the one-time save and the scaling until a real size is measured.
		if (h == 0 ||   w == 0) {
            return;			
		}
		
		if (this.first) {
			Scale.saveChildren(this);
			first = false;
		}
		
		// lastHeight starts at 0 and is updated only after the re-measure, so scaling runs once
		// per distinct non-zero height.
		if (this.lastHeight != h) {
			Scale.scaleChildrenHeight(this);
			super.onMeasure(wms, hms);
			this.lastHeight = h;
		}
	}
}
