/*
 * Drawable that fills with a background color, then draws a single horizontal line along the
 * bottom edge of its bounds in the given color and stroke width.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class WhiteLineBottom extends Drawable {

    final Paint paint = new Paint();
    final int backColor;

    WhiteLineBottom(int color, float strokeWidth, int backColor){
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        this.backColor = backColor;
    }

    @Override
    public void draw(final Canvas canvas) {

        // drawColor fills the canvas's whole clip area, not only the bounds.
        canvas.drawColor( backColor );


        Rect rect = getBounds();
        // height - 1 puts the line on the last pixel row: with a height of 48 it is drawn at y =
        // 47.
        canvas.drawLine( 0, rect.height() - 1, rect.width(), rect.height() - 1, paint );
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
