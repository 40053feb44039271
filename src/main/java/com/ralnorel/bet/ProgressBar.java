/*
 * Draws a two-layer progress bar. The whole back bitmap is stretched over the full view, then the
 * left fraction of the front bitmap is drawn over the same fraction of the view's width.
 * setProgress stores that fraction and redraws only when it changes.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBar extends View {
    /**
     * Fraction of the front image shown: 0 shows only the back image, and 1 covers it fully.
     */
    float progress = 0;

    public ProgressBar(Context context) {
        super(context);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Setting an equal value skips invalidate, so repeated updates cause no extra redraw.
     */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    /**
     * Kept as fields and reset on every draw, so onDraw creates no rectangles.
     */
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        BitmapDrawable backDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.jackpot_stars_0);
        BitmapDrawable frontDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.jackpot_stars_1);
        Bitmap bmp = backDrawable.getBitmap();
        Bitmap front = frontDrawable.getBitmap();

        dst.top = 0;
        dst.bottom = getHeight();
        dst.left = 0;
        dst.right = getWidth();
        src.top = 0;
        src.bottom = bmp.getHeight();
        src.left = 0;
        src.right = bmp.getWidth();
        canvas.drawBitmap(bmp, src, dst, null);

        dst.top = 0;
        dst.bottom = getHeight();
        dst.left = 0;
        // Example: view width 200, front bitmap 100 wide, progress 0.25 gives dst right 50 and src
        // right 25. The first quarter of the front image fills the first quarter of the view; the
        // int casts truncate.
        dst.right = (int) (getWidth() * progress);
        src.top = 0;
        src.bottom = front.getHeight();
        src.left = 0;
        src.right = (int) (front.getWidth() * progress);
        canvas.drawBitmap(front, src, dst, null);

        super.onDraw(canvas);
    }

    public void init() {
    }
}
