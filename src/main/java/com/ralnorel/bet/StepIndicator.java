/*
 * Draws a right-aligned row of numbered step circles joined by a horizontal line. Steps before the
 * current one, the current step and later steps each get their own fill colour, and digits up to
 * the current step use a separate text colour. setState supplies the 1-based current step and the
 * step count, and all sizes are derived from the view's height at draw time.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StepIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int current = 1;
    private int count = 5;

    private int oldColor = 0xFFF19262;
    private int currentColor = 0xFFF46624;
    private int nextColor = Color.WHITE;
    private int otline = 0xFFDEDEDE;

    private int textOld = Color.WHITE;
    private int textNext = 0xFF5E5E5E;

    public StepIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize();
    }

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    public StepIndicator(Context context) {
        super(context);
        Initialize();
    }

    public void setState(int current, int count) {
        this.current = current;
        this.count = count;
    }

    /**
     * A different palette is used when the build type is AppType.LT; the paint style set here is
     * replaced during drawing.
     */
    private void Initialize() {

        if (BuildConfig.type == AppType.LT) {
            oldColor = 0xff4f8717;
            currentColor = 0xff61aa00;
            nextColor = 0xff1b1b1d;
            otline = 0xff2c2d2e;

            textOld = 0xfff2f2f2;
            textNext = 0xffF5F5F5;
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
    }

    /**
     * Digits are centred on their circles only after this has set centre alignment.
     */
    void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the height minus 3, using integer division, and centres are 3 radii
        // apart; start puts the last centre one radius from the right edge. Example: height 26,
        // width 200 and count 5 give radius 10 and start 200 - (150 - 20) = 70, so the centres are
        // 70, 100, 130, 160 and 190.
        float radius = (getBottom()-getTop())/2 - 3;
        float start = getRight() - getLeft();
        start -= this.count * radius * 2 + this.count*radius - radius - radius;

        float y = radius + 2;

        this.paint.setTextSize(radius);

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(otline);
        // The line is drawn twice, one pixel apart, to make it two pixels thick, and runs from the
        // first centre to the last.
        canvas.drawLine(start, y + 1, getRight() - getLeft() - radius, y + 1, this.paint);
        canvas.drawLine(start, y, getRight() - getLeft() - radius, y, this.paint);


        for (int i = 0; i < this.count; i++) {
            float x = start + i * (radius * 2 + radius);

            // Circle i stands for step i + 1.
            if (i + 1 < this.current) {
                this.paint.setColor(oldColor);
            } else if (i + 1 == this.current) {
                this.paint.setColor(currentColor);
            } else {
                this.paint.setColor(nextColor);
            }
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(otline);

            canvas.drawCircle(x, y, radius, this.paint);

        }

        for (int i = 0; i < this.count; i++) {
            float x = start + i * (radius * 2 + radius);

            if (i + 1 <= this.current) {
                this.paint.setColor(textOld);
            } else {
                this.paint.setColor(textNext);
            }
            this.paint.setStyle(Paint.Style.FILL);
            // The text size equals the radius; lowering the baseline by 0.34 of it brings the
            // digits roughly to the circle's vertical centre.
            canvas.drawText(""+ (i+1), x , y + radius*0.34f, this.paint);

        }
    }
}
