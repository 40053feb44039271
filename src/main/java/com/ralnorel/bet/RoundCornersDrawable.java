package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched to its bounds, clipped to a rounded rectangle. The radius is in pixels
 * and the same for both corner axes. The intrinsic size is the bitmap's.
 */
public class RoundCornersDrawable extends Drawable
{
    private final RectF mRect = new RectF();
    private final RectF mBitmapRect;
    private final Matrix mMatrix = new Matrix();
    private final BitmapShader mShader;
    private final Paint mPaint;
    private final Bitmap mBitmap;

    private final float corner;

    RoundCornersDrawable(Bitmap bitmap, float radius)
    {
        mBitmap = bitmap;
        mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mShader);
        corner = radius;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        // The shader is scaled so the whole bitmap covers the bounds.
        mMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawRoundRect(mRect, corner, corner, mPaint);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return mBitmap.getHeight();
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
        // The area outside the rounded corners stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
