/*
 * Drawable that fills its bounds with one color as an anti-aliased rounded rectangle, with the
 * corner radius given in canvas pixels. Alpha and color filter are forwarded to its Paint, and it
 * always reports itself as translucent.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundCornersDrawableNew extends Drawable
{
    private final RectF mRect = new RectF();
    private final Paint mPaint;
    private final int mFillColor;

    private final float corner;

    RoundCornersDrawableNew(int color, float radius)
    {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mFillColor = color;
        corner = radius;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas)
    {
        final float roundPx = corner;

        mPaint.setColor(mFillColor);
        // Bounds are read on every draw, so a size change needs no extra work. The same radius is
        // used for the x and y corners.
        mRect.set(getBounds());
        canvas.drawRoundRect(mRect, roundPx, roundPx, mPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
