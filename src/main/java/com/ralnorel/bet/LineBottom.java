/*
 * Draws one horizontal line, in the given color and stroke width, along the bottom row of its
 * bounds.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineBottom extends Drawable {
    final String LOG_TAG = LineBottom.class.getSimpleName();
    final Paint paint = new Paint();

    LineBottom(int color, float width) {
        this.paint.setColor(color);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(width);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float width = b.width();
        // Subtracting 1 keeps the line on the last pixel row inside the bounds; for bounds 48
        // pixels high it sits at y 47.
        float height = b.height() - 1;
        canvas.drawLine(0, height, width, height, paint);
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
