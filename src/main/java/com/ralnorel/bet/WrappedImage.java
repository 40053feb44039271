/*
 * A layout that paints a drawable behind its children, scaled to cover the whole view with its
 * aspect ratio kept, then paints an overlay color on top of it. setMyDrawable loads both drawables
 * and invalidates. dispatchDraw paints them before the children, so the children appear over the
 * image.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WrappedImage extends RelativeLayout {
    private Drawable drawable;
    private Drawable overlayDrawable;

    @SuppressWarnings({"UnusedDeclaration"})
    public WrappedImage(Context context) {
        super(context);
        // The background is fully transparent, and drawing is enabled so the layout is not treated
        // as having nothing of its own to draw.
        setBackgroundColor(0x00000000);
        this.setWillNotDraw(false);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public WrappedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x00000000);
        this.setWillNotDraw(false);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public WrappedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0x00000000);
        this.setWillNotDraw(false);
    }

    /**
     * Loads the image and the black overlay color by resource id. On failure it logs the error and
     * requests garbage collection, and either field may keep its earlier value. The view is
     * redrawn in both cases.
     */
    public void setMyDrawable(int res) {
        try {
            this.drawable = getContext().getResources().getDrawable(res);
            overlayDrawable = getContext().getResources().getDrawable(R.color.black_overlay);
        } catch (Exception err) {
            System.gc();
            err.printStackTrace();
        }
        invalidate();

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawable != null) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            int myWidth = getWidth();
            int myHeight = getHeight();

            // Ratio of the image width to its height. For a 200x100 image in a 300x300 view, the
            // ratio is 2; 1 is less than 2, so the width becomes 600 and the image draws at
            // 600x300 from the top-left, with the right side cut off.
            float kw = (float) w / h;

            // scale to cover the view while keeping the drawable's aspect ratio
            if (myWidth / (float) myHeight >= kw) {
                myHeight = (int) (myWidth / kw);
            } else {
                myWidth = (int) (myHeight * kw);
            }
            drawable.setBounds(0, 0, myWidth, myHeight);
            drawable.draw(canvas);
            overlayDrawable.setBounds(0, 0, myWidth, myHeight);
            overlayDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);

    }
}
