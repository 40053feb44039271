/*
 * GridLayout subclass that measures and lays out its children in a simple row-major flow, ignoring
 * GridLayout's own row and column parameters. Each non-GONE child gets a cell of equal width, the
 * total width divided by getColumnCount(). Each row is as tall as its tallest child. onMeasure and
 * onLayout follow the same flow, so their heights agree. dispatchDraw draws dividers between
 * columns and rows over the children.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

public class LeftGridView extends GridLayout
{
	final Paint paint = new Paint();
	
	public LeftGridView(Context context)
	{
		super(context);
	}
	
	public LeftGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LeftGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Counts only VISIBLE children. Measuring, layout and drawing also give INVISIBLE children a
	 * cell.
	 */
	public int countVisible()
	{
		int result = 0;
		
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			if(getChildAt(i).getVisibility() == VISIBLE)
				result++;
		}
		
		return result;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int cols = getColumnCount();
		// Integer division: 1000 px over 3 columns gives 333 px cells, leaving 1 px empty on the
		// right.
		int cellWidth = (r - l) / cols;
		
		final int count = getChildCount();
		
		int xPos = 0;
		int yPos = 0;
		int columnIndex = 0;
		int rowMaxHeight = 0;
		
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				int height = child.getMeasuredHeight();
				
				rowMaxHeight = Math.max(height, rowMaxHeight);
				// Each child gets the full cell width and its own measured height. The next row
				// starts below the tallest child of this row.
				child.layout(xPos, yPos, xPos + cellWidth, yPos + height);
				
				// With 3 columns, the third non-GONE child fills the last cell, then xPos returns
				// to 0 and yPos drops by that row's height.
				if (++columnIndex >= cols)
				{
					xPos = 0;
					yPos += rowMaxHeight;
					columnIndex = 0;
					rowMaxHeight = 0;
				}
				else
				{
					xPos += cellWidth;
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// resolveSize returns the parent's size for an EXACTLY spec, and at most 10 for AT_MOST or
		// UNSPECIFIED.
		int width = resolveSize(10, widthMeasureSpec);
		
		int columns = getColumnCount();
		
		int maxChildHeight = 0;
		
		int cellWidth = width / getColumnCount();
		
		int rowHeight = 0;
		
		int countInRow = 0;
		
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			
			if (child.getVisibility() != GONE)
			{
				int vWidthLMS = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
				// Padding is taken off the exact cell-wide spec. A child's fixed layout width
				// still sets its measured width, though layout later forces the cell width.
				int vWidthLG = getChildMeasureSpec(vWidthLMS, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width);
				
				int vHeightLMS = heightMeasureSpec;
				int vHeightLG = getChildMeasureSpec(vHeightLMS, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
				
				child.measure(vWidthLG, vHeightLG);
				
				final int childHeight = child.getMeasuredHeight();
				rowHeight = Math.max(childHeight, rowHeight);
				
				countInRow++;
				// Closes a row after every columns-th child. For 7 children in 3 columns this adds
				// two full rows, and the partial third row is added after the loop.
				if (countInRow % columns == 0)
				{
					maxChildHeight += rowHeight;
					rowHeight = 0;
				}
			}
		}
		
		maxChildHeight += rowHeight;
		
		// Row heights plus vertical padding, resolved against the parent's height spec.
		setMeasuredDimension(width, resolveSize(maxChildHeight + getPaddingBottom() + getPaddingTop(), heightMeasureSpec));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getContext().getResources().getColor(R.color.divider));
		
		int columns = getColumnCount();
		int cellWidth = width / columns;
		
		// Draws columns minus one vertical lines at multiples of cellWidth, e.g. at 333 and 666
		// for width 1000 and 3 columns.
		for (int i = 0, pos = cellWidth; i < columns - 1; i++)
		{
			canvas.drawLine(pos, 0, pos, height, paint);
			pos += cellWidth;
		}
		
		int cnt = getChildCount();
		int childHeight = 0;
		int countVisible = 0;
		for (int i = 0; i < cnt; i++)
		{
			View child = getChildAt(i);
			
			if (child.getVisibility() != GONE)
			{
				countVisible++;
				childHeight = child.getHeight();
			}
		}
		
		// For example, 7 non-GONE children in 3 columns give 3 rows and 2 horizontal lines. Lines are
		// spaced by the height of the last non-GONE child.
		int rows = ((countVisible + columns - 1) / columns) - 1;
		if (rows > 0)
		{
			for (int i = 0, pos = childHeight; i < rows; i++)
			{
				canvas.drawLine(0, pos, width, pos, paint);
				pos += childHeight;
			}
		}
	}
}
