/*
 * Lays out children as equal-width cells, with as many cells per row as there are VISIBLE
 * children. onMeasure measures every child that is not GONE at that cell width and adds up row
 * heights; onLayout places the children left to right and wraps to a new row when a row is full.
 * INVISIBLE children take cells but do not count toward the row length. For example, 3 visible
 * children and 1 invisible child give rows of 3 and 1.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class UniformLinearLayout extends ViewGroup {

    final Paint paint = new Paint();

    public UniformLinearLayout(Context context) {
        super(context);
    }

    public UniformLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniformLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int countVisible() {
        int visible = 0;
        int children = getChildCount();
        for(int i = 0 ; i < children ; ++i) {
            View child = getChildAt(i);
            if(child.getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return visible;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Using at least 1 avoids dividing by zero when no child is VISIBLE.
        int visible = Math.max(countVisible(), 1);
        // Integer division leaves the remainder unused at the right, e.g. a width of 100 with 3
        // cells gives cells of 33 and 1 spare pixel.
        int cellW = (right - left) / visible;
        int children = getChildCount();
        int cellInRowCount = 0;
        int w = 0;
        int h = 0;
        int y = 0;
        for(int i = 0 ; i < children ; ++i) {
            View child = getChildAt(i);
            if(child.getVisibility() == View.GONE) {
                continue;
            }
            int mh = child.getMeasuredHeight();
            h = Math.max(mh, h);
            // Each child is stretched to the full cell width but keeps its own measured height,
            // and is aligned to the top of its row.
            child.layout(w, y, w + cellW, y + mh);
            w += cellW;
            cellInRowCount++;
            // Once a row holds visible cells, the next row starts below the tallest child of the
            // row just filled.
            if(cellInRowCount >= visible) {
                y += h;
                h = 0;
                cellInRowCount = 0;
                w = 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec size under EXACTLY; under AT_MOST or UNSPECIFIED it resolves to at
        // most 10 pixels.
        int width = resolveSize(10, widthMeasureSpec);
        int visible = Math.max(countVisible(), 1);
        int cellW = width / visible;
        int height = 0;
        int maxHeight = 0;
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            // Each child's width comes from an exact cell width, reduced by the horizontal padding
            // and shaped by the child's own layout width.
            int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellW,MeasureSpec.EXACTLY),
                                                getPaddingLeft() + getPaddingRight(),
                                                child.getLayoutParams().width);
            int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                                                 getPaddingTop() + getPaddingBottom(),
                                                 child.getLayoutParams().height);
            child.measure(widthSpec, heightSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            maxHeight = Math.max(h, maxHeight);

            count++;
            // Rows filled with `visible` children add to the height here. The tallest child of an
            // unfilled last row is added after the loop.
            if (count % visible == 0) {
                height += maxHeight;
                maxHeight = 0;
            }
        }

        height += maxHeight;
        height += getPaddingBottom() + getPaddingTop();
        // Clamps the summed rows and padding to the parent's height spec.
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
