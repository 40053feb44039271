/*
 * Lays children out in rows of equal-width cells, using the first child's measured width for every
 * cell. onMeasure works out the column count and adds up the tallest child of each row to set its
 * own height. onLayout repeats the column count and places each non-GONE child left to right,
 * spreading spare width between columns. Changes from setMinHorizontalSpacing and setMaxColumns
 * take effect at the next measure and layout.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

public class EventGridView extends GridLayout {

	final Paint paint = new Paint();
	
	private int minHorizontalSpacing = 0;
    private int maxColumns = Integer.MAX_VALUE;
    
	public EventGridView(Context context) {
		super(context);
	}

	public EventGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventGridView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;

		if (getChildCount() == 0)
			return;

		View view = getChildAt(0);
		int childWidth = view.getMeasuredWidth();
		
		int horizontalSpacing = minHorizontalSpacing + childWidth;
		// Guards against dividing by zero when both the spacing and the first child's width are 0.
		if (horizontalSpacing == 0)
			horizontalSpacing = 1;
        
		// Width 500, spacing 10 and child width 150 give (500-10)/160 = 3 columns; a width too
		// small for one column gives 0, which puts each child on its own row.
		int numColumns = Math.min(maxColumns, (width - minHorizontalSpacing) / horizontalSpacing);
		
		// Continuing the example, the leftover width is 500 - 160*3 - 10 = 10 px.
		int horizontalSp = width - (minHorizontalSpacing + childWidth) * numColumns - minHorizontalSpacing;

		if (horizontalSp < 0)
			horizontalSp = 0;

		// Leftover width is spread evenly between the columns
		float decHorizontalSp = numColumns > 1 ? horizontalSp / (numColumns - 1) : 0;

		// This is the x position of the next cell; the gap 10/2 = 5 is an integer division, so
		// cells land at x=10, 175 and 340.
		int orderRequested = minHorizontalSpacing;
		int yPos = 0;
		int column = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			view = getChildAt(i);
			
			if (view.getVisibility() != GONE) {
				int childHeight = view.getMeasuredHeight();
				rowHeight = Math.max(childHeight, rowHeight);
				view.layout(orderRequested, yPos, orderRequested + childWidth, yPos + childHeight);
				orderRequested += childWidth + decHorizontalSp + minHorizontalSpacing;
				column++;
				
				// When a row fills, the next one starts below that row's tallest child.
				if (column >= numColumns) {
	                yPos += rowHeight;
	                column = 0;
	                orderRequested = minHorizontalSpacing;
					rowHeight = 0;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

        int width = getMeasuredWidth();
        
		if (getChildCount() == 0)
			return;

		View view = getChildAt(0);
		int childWidth = view.getMeasuredWidth();
		
		int horizontalSpacing = minHorizontalSpacing + childWidth;
		if (horizontalSpacing == 0)
			horizontalSpacing = 1;
        
		int numColumns = Math.min(maxColumns, (width - minHorizontalSpacing) / horizontalSpacing);

		int yPos = 0;
		int column = 0;
		int rowHeight = 0;
		// Walks the rows the same way onLayout does to total the height: heights 40, 60 and 50 in
		// two columns give rows of 60 and 50, so 110.
		for (int i = 0; i < getChildCount(); i++) {
			view = getChildAt(i);

			if (view.getVisibility() != GONE) {
				int childHeight = view.getMeasuredHeight();
				rowHeight = Math.max(childHeight, rowHeight);
				view.layout(0, yPos, 0 + width, yPos + childHeight);
				column++;
				
				if (column >= numColumns) {
	                yPos += rowHeight;
	                column = 0;
					rowHeight = 0;
				}
			}
		}
		
		// Adding rowHeight counts a partly filled last row; a full last row is already in yPos,
		// with rowHeight reset to 0.
		setMeasuredDimension(getMeasuredWidth(), yPos + rowHeight);
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    }

    public int getMinHorizontalSpacing() {
        return minHorizontalSpacing;
    }  

    public void setMinHorizontalSpacing(int minHorizontalSpacing) {
    	this.minHorizontalSpacing = minHorizontalSpacing;
    }  
    
    public void setMaxColumns(int maxColumns) {
    	this.maxColumns = maxColumns;
    }  
}
