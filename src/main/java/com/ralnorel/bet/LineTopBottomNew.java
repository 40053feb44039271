/*
 * Draws a line along the top row and one along the bottom row of its bounds, each in its own
 * color, with no fill between them.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineTopBottomNew extends Drawable {
    final Paint paint = new Paint();
    int colorTop;
    int colorBottom;

    LineTopBottomNew(int colorTop, int colorBottom, float width) {
        this.colorTop = colorTop;
        this.colorBottom = colorBottom;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(width);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // One shared paint is recolored before each line, so each line gets its own color; the
        // bottom line sits at height minus 1 to stay inside the bounds.
        paint.setColor(colorTop);
        canvas.drawLine(0, 0, b.width(), 0, paint);
        paint.setColor(colorBottom);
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
