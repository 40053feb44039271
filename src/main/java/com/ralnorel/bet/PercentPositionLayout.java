package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Positions each child at leftMargin and topMargin read as percent of this layout's width and
 * height. Each child is measured at its width and height params, capped at the layout's measured
 * size. It is then laid out with the layout's full width and height, starting at its offset.
 */
public class PercentPositionLayout extends RelativeLayout
{
    private float m_nScale;

    public PercentPositionLayout(Context context)
    {
        super(context);
        m_nScale = 0.01f;
    }

    public PercentPositionLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_nScale = 0.01f;
    }

    public PercentPositionLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_nScale = 0.01f;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();

            if(lp != null)
            {
                int x = (int) (lp.leftMargin * m_nScale * width);
                int y = (int) (lp.topMargin * m_nScale * height);
                // Example: in a 400x200 layout with leftMargin 25 and topMargin 50, the child
                // spans x 100 to 500 and y 100 to 300, reaching past the layout's right and bottom
                // edges.
                child.layout(x, y, x + width, y + height);
            }
            else
            {
                child.layout(0, 0, width, height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        setMeasuredDimension(width, height);

        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();

            if(lp != null)
            {
                // lp.width and lp.height are taken as pixel values. They are capped at the
                // measured size and passed as raw measure specs.
                int cW = Math.min(width, lp.width);
                int cH = Math.min(height, lp.height);
                child.measure(cW, cH);
            }
            else
            {
                child.measure(width, height);
            }
        }
    }
}
