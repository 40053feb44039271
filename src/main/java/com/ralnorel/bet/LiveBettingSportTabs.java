/*
 * Tab strip that draws an underline beneath the active child, then draws the children over it. The
 * line is lineHeight pixels tall at the bottom edge and covers the middle 60% of the active
 * child's width.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LiveBettingSportTabs extends SimpleTabs {
    Paint paint;
    /**
     * Underline thickness in pixels, 2 unless setLineHeight changes it.
     */
    int lineHeight = 2;

    @Override
    void setListener(Listener listener) {
        this.listener = listener;
    }

    public LiveBettingSportTabs(Context context) {
        super(context);
    }

    public LiveBettingSportTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveBettingSportTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setLineHeight(int height) {
        lineHeight = height;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The paint is created on the first draw and reused afterwards, because getResources is
        // only needed once for the color.
        if(paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.tab_underline));
        }
        // x adds up the child widths in order, so children are taken to sit side by side from the
        // left edge. Example: the active child at x=200 with width 100 gives mar=20 and a
        // rectangle from 220 to 280.
        int x = 0;
        int count = getChildCount();
        int h = getHeight();
        for(int i = 0; i < count; i++) {
            View v = getChildAt(i);
            int w = v.getWidth();
            if(i == active) {
                double dw = w;
                int mar = (int)(dw * 0.2);
                canvas.drawRect(x + mar, h - lineHeight, x + v.getWidth() - mar, h, paint);
            }
            x += w;
        }
        // Because the underline is drawn before super, the children paint on top of it.
        super.dispatchDraw(canvas);
    }
}
