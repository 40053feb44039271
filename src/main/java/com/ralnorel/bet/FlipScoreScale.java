/*
 * Lays out the children of this FlipScore subclass in one row of equal-width cells. Each cell is
 * capped at a preferred card width taken from dimension resources, and the row height is scaled so
 * every cell keeps the preferred card aspect ratio. onMeasure fixes the cell size and measures
 * each child at exactly that size. onLayout then places the visible children either from the left
 * edge or, with right gravity, packed against the right edge.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FlipScoreScale extends FlipScore
{
	private final int padding = (10);
	private int gravity = Gravity.LEFT;
	
	private int preferredWidth = (90);
	private int preferredHeight = (120);
	
	public FlipScoreScale(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public FlipScoreScale(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public FlipScoreScale(Context context)
	{
		super(context);
		init();
	}
	
	private void init() {
		// These resource values replace the field defaults, and their ratio sets the cell height
		// in onMeasure.
		preferredWidth = (getContext().getResources().getDimensionPixelSize(R.dimen.card_width));
		preferredHeight = (getContext().getResources().getDimensionPixelSize(R.dimen.card_height));
	}
	
	public void setMyGravity(int gravity) {
		this.gravity = gravity;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int h = b - t;
		
		// The same cell width as onMeasure: the share of the width minus padding, capped at
		// preferredWidth. For example, a width of 400 with 4 children gives 100 - 10 = 90, which
		// is then capped to preferredWidth if that is smaller.
		int cellWidth = Math.min((width / this.getChildCount()) - padding	, preferredWidth);
		
		int childCount = getChildCount();
		// With right gravity the loop runs from the last child backwards, so child order stays
		// left to right while the row hugs the right edge. Invisible children get no cell and
		// leave no gap.
		if (gravity == Gravity.RIGHT) {
			int left = width - cellWidth;
			for (int i = childCount - 1; i >= 0; i--)
			{
				View v = getChildAt(i);
				if (v.getVisibility() == VISIBLE) {
					v.layout(left, 0, left + cellWidth, h);
					left -= (cellWidth + padding);
				}
			}
		} else {
			int left = 0;
			
			for (int i = 0; i < this.getChildCount(); i++)
			{
				View v = getChildAt(i);
				if (v.getVisibility() == VISIBLE) {
				v.layout(left, 0, left + cellWidth, h);
				left += (cellWidth + padding);
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int wms, int hms)
	{
		super.onMeasure(wms, hms);
		
		int cellWidth = Math.min((getMeasuredWidth() / this.getChildCount()) - padding	, preferredWidth);
		// When the cell would be empty or negative, the size from super is kept and the children
		// are not re-measured here.
		if (cellWidth <= 0)
		{
			return;
		}
		
		// Keeps the preferred aspect ratio. With a preferred size of 90x120 and a cell width of
		// 60, the height is 120*60/90 = 80.
		int cellHeight = (preferredHeight * cellWidth) / preferredWidth;
		setMeasuredDimension(getMeasuredWidth(), cellHeight);
		int measureSpecW = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int measureSpecH = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		
		for (int i = 0; i < this.getChildCount(); i++)
			this.getChildAt(i).measure(measureSpecW, measureSpecH);
	}
}
