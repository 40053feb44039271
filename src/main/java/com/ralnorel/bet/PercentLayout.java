package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Places each child by percentages taken from its RelativeLayout.LayoutParams. leftMargin,
 * topMargin, width and height are read as percent of this layout's size. onMeasure first measures
 * the layout as a RelativeLayout would and then measures each child at its percent size. onLayout
 * places each child at its percent offset with its percent size. A child without params fills the
 * whole layout.
 */
public class PercentLayout extends RelativeLayout
{
    /**
     * 0.01 turns the percent numbers into fractions.
     */
    private float m_nScale;

    public PercentLayout(Context context)
    {
        super(context);
        m_nScale = 0.01f;
    }

    public PercentLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_nScale = 0.01f;
    }

    public PercentLayout(Context context, AttributeSet attrs, int defStyle)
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
                // Example: in a 400x200 layout with leftMargin 25, topMargin 25, width 50 and
                // height 50, the child is placed at x=100, y=50 and ends at right 300, bottom 150.
                // The int casts drop any fraction of a pixel.
                int x = (int) (width * (lp.leftMargin * m_nScale));
                int y = (int) (height * (lp.topMargin * m_nScale));
                child.layout(x, y, x + (int) (width * (lp.width * m_nScale)), y + (int) (height * (lp.height * m_nScale)));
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
                // The pixel counts are passed straight in as measure specs, so their mode bits are
                // 0 (UNSPECIFIED) and the size is cW or cH.
                int cW = (int) (width * (lp.width * m_nScale));
                int cH = (int) (height * (lp.height * m_nScale));
                child.measure(cW, cH);
            }
            else
            {
                child.measure(width, height);
            }
        }
    }

    class PercentLayoutParams extends ViewGroup.LayoutParams
    {
        public float x;
        public float y;
        public float width;
        public float height;

        public PercentLayoutParams(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            x = 0;
            y = 0;
            width = 1;
            height = 1;
        }

        public PercentLayoutParams(RelativeLayout.LayoutParams source)
        {
            super(source);
            x = 0;
            y = 0;
            width = 1;
            height = 1;
        }

        public PercentLayoutParams(int w, int h)
        {
            super(w, h);
            x = 0;
            y = 0;
            width = 1;
            height = 1;
        }
    }
}
