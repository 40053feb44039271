/*
 * A vertical LinearLayout that paints its own rounded card behind its children: a filled rounded
 * rectangle, a stroked border in the same shape, and horizontal separator lines below the
 * children. The fill and stroke colors come from XML attributes, from setColors, or from the
 * defaults. setDraw(false) turns off all of this painting.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FramedLinearLayout extends LinearLayout {
    final Paint paint = new Paint();
    private boolean draw = true;

    int fillColor = 0xffffffff;
    int strokeColor = 0xffbfbfbf;

    public FramedLinearLayout(Context context) {
        super(context);
        // A fully transparent background leaves the painted rounded card as the only visible
        // backdrop. setWillNotDraw(false) keeps drawing enabled for this group.
        this.setBackgroundColor(0x000000);
        this.setWillNotDraw(false);
    }

    public FramedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(0x000000);
        this.setWillNotDraw(false);

        this.setFrom(attrs);

    }

    public FramedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(0x000000);
        this.setWillNotDraw(false);

        this.setFrom(attrs);

    }

    void setColors(int fill, int stroke) {
        this.fillColor = fill;
        this.strokeColor = stroke;
    }

    void setFrom(AttributeSet attrs) {
        // Indexes 2 and 4 of the IconTextButton styleable array supply fill and stroke. Missing
        // attributes keep the current field values.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
        try {
            fillColor = a.getColor(2, fillColor);
            strokeColor = a.getColor(4, strokeColor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isDraw()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0);
            int width = this.getWidth();
            int height = this.getHeight();

            float cornerSize = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_corner);

            // Insetting by one pixel keeps the stroked border inside the view bounds.
            RectF r = new RectF(1, 1, width - 1, height - 1);

            canvas.drawRoundRect(r, cornerSize, cornerSize, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(r, cornerSize, cornerSize, paint);

            // separator lines between visible children
            int offset = 0;
            // Heights of non-GONE children, except the last child, accumulate into the line
            // position. A line is drawn only under VISIBLE ones. With visible heights 40, 50 and
            // 30, lines fall at 40 and 90. If the middle child were INVISIBLE, offset would still
            // reach 90 but no line would be drawn there.
            int cc = this.getChildCount();
            for (int i = 0; i < cc; i++) {
                View v = this.getChildAt(i);
                if (v.getVisibility() != GONE && i != cc - 1) {
                    offset += v.getHeight();
                    if (v.getVisibility() == VISIBLE) {
                        canvas.drawLine(0, offset, width, offset, paint);
                    }
                }
            }
        }
        // Children are drawn after the frame, so they appear on top of it.
        super.dispatchDraw(canvas);
    }

    public boolean isDraw() {
        return draw;
    }

    public void setDraw(boolean draw) {
        // Nothing here invalidates the view, so the change shows on the next redraw.
        this.draw = draw;
    }
}
