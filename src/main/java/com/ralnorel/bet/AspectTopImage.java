/*
 * Draws the image drawable scaled to cover the whole view at its intrinsic aspect ratio, anchored
 * at the top-left corner, and draws it before the view's own dispatch.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectTopImage extends ImageView {

    public AspectTopImage(Context context) {
        super(context);
    }

    public AspectTopImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectTopImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if(d != null) {

            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            int W = getWidth();
            int H = getHeight();

            float ratio = (float)w / h;

            float currentRatio = (float) W / H;

            // Example: a 100x50 drawable (ratio 2) in a 300x100 view (ratio 3) keeps width 300 and
            // gets height 150, running past the bottom; in a 100x100 view it keeps height 100 and
            // gets width 200.
            if(currentRatio >= ratio ) {
                H = (int)(W / ratio);
            } else {
                W = (int)(H * ratio);
            }

            d.setBounds(0,0, W, H);

            d.draw(canvas);
        }
        super.dispatchDraw(canvas);

    }


}
