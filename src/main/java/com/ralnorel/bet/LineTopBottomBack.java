/*
 * Fills the canvas with a background color, then draws one line along the top row and one along
 * the bottom row of its bounds, both in the same color and stroke width.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineTopBottomBack extends Drawable {
    final Paint paint = new Paint();
    final int backColor;

    LineTopBottomBack(int color, float width, int backColor) {
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(width);
        this.backColor = backColor;
    }

    @Override
    public void draw(Canvas canvas) {
        // drawColor fills the canvas's whole clip area, not only the bounds, and the lines are
        // drawn over it.
        canvas.drawColor(backColor);
        Rect b = getBounds();
        canvas.drawLine(0, 0, b.width(), 0, paint);
        // The bottom line sits at height minus 1 so that it stays inside the bounds.
        canvas.drawLine(0, b.height() - 1, b.width(), b.height() - 1, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
