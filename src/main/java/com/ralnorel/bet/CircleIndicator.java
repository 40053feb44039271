package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a horizontally centred row of circles: the active one is filled and the rest are outlined
 * in white. There are 3 circles by default with the first active. The radius comes from the view
 * height, and the gap between circles equals the radius.
 */
public class CircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circles;
    private int activeCircle;

    public CircleIndicator(Context context) {
        super(context);
        Initialize();
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize();
    }

    public void SetNumCircles(int _circles) {
        // This does not redraw; the new count shows on the next invalidate, such as the one
        // SetActiveCircle triggers.
        circles = _circles;
    }

    public void SetActiveCircle(int _activeCircle) {
        activeCircle = _activeCircle;

        invalidate();
    }

    private void Initialize() {
        circles = 3;
        activeCircle = 0;


        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // compute circle size
        int h = getBottom() - getTop();
        // h / 2 is integer division, so h = 21 gives r = 10 - 3 = 7.
        float r = h / 2 - 3;


        float cx = (getRight() - getLeft()) / 2;
        // Half the row width: n diameters plus n-1 gaps of r. With r = 7 and 3 circles, that is
        // (42 + 14) / 2 = 28, so the row starts 28 px left of the centre.
        float totalR = (float) (((2 * r * circles) + (r * (circles - 1))) / 2.0f);
        cx = cx - totalR;

        float cx0 = cx + r;
        for (int i = 0; i < circles; i++) {

            // Every circle has its centre r + 2 from the top, so the row sits 2 px below the top
            // edge.
            float cy0 = r + 2;

            // draw
            if (activeCircle == i) paint.setStyle(Paint.Style.FILL_AND_STROKE);
            else paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx0, cy0, r, paint);

            // increment
            cx0 = cx0 + 2 * r + r;
        }
    }
}
