package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with fillColor as a rounded rectangle whose corner radius is half the height,
 * so the short ends are full semicircles. Alpha and colour filter are passed to the paint, and the
 * drawable always reports itself as translucent.
 */
public class CircleCornersDrawable extends Drawable {
    private final RectF    mRect   = new RectF();
    private final Paint    mPaint;
    private final int      mFillColor;

    CircleCornersDrawable(int fillColor) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mFillColor = fillColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }


    @Override
    public void draw(Canvas canvas) {
        int h = getBounds().height();
        // For bounds 40 px high, r is 20, so each end is a half circle of diameter 40.
        float  r = h * 0.5f;

        mPaint.setColor(mFillColor);
        mRect.set(getBounds());
        canvas.drawRoundRect(mRect, r, r, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
