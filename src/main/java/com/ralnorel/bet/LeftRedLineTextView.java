/*
 * Text view that, after the normal text drawing, paints a vertical dark-red line down its left
 * edge, with a 4dp stroke converted to pixels through Main.convertDpToPx.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LeftRedLineTextView extends AppCompatTextView {
    private Paint paint =new Paint();

    public LeftRedLineTextView(Context context) {
        super(context);
    }

    public LeftRedLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftRedLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.parseColor("#a20000"));
        paint.setStrokeWidth(Main.convertDpToPx(4, this.getContext()));
        paint.setStyle(Paint.Style.FILL);
        // The line runs along x = 0, and a stroke is centred on its path, so only about half its
        // width falls inside the view; for example 8px becomes 4px visible.
        canvas.drawLine(0,0,0,this.getHeight(), paint);

    }
}
