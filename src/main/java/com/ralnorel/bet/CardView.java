/*
 * A FrameLayout that clips its drawing to a rounded rectangle with corner radius 6. The rectangle
 * is inset on every side by the bottom padding. Each constructor sets radius to 20 and calls init,
 * so onDraw runs even without a background.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 20;
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 20;
        init();
    }

    public CardView(Context context) {
        super(context);
        radius = 20;
        init();
    }

    android.graphics.Path clipPath = new android.graphics.Path();

    public void init() {
        // A FrameLayout without a background skips onDraw, and with it the clip.
        setWillNotDraw(false);
    }

    RectF rect = new RectF();
    float radius;

    @Override
    protected void onDraw(Canvas canvas) {

        // The bottom padding is used for all four sides; e.g. padding 10 on a 200x100 view gives
        // the rect (10, 10, 190, 90).
        final float d2 = getPaddingBottom();
        final int w = getWidth();
        final int h = getHeight();
        rect.set(d2, d2, w-d2, h-d2);
        // Reset so the path holds only this frame's rectangle instead of accumulating one per
        // draw.
        clipPath.reset();
        clipPath.addRoundRect(rect, 6.0F, 6.0F, android.graphics.Path.Direction.CW);
        // The clip is not restored here, so it also limits drawing that follows on this canvas.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);


    }
}
