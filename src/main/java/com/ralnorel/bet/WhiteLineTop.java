/*
 * Drawable that fills with a background color and draws an unsmoothed horizontal line along the
 * top edge of its bounds.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WhiteLineTop extends Drawable {

    final Paint paint = new Paint();
    final int backColor;
    WhiteLineTop( int color , int strokeWidth, int backColor ){
        paint.setAntiAlias(false);
        paint.setColor( color );
        paint.setStrokeWidth( strokeWidth );

        this.backColor = backColor;
    }

    @Override
    public void draw(final Canvas canvas) {

        canvas.drawColor( backColor );

        // A stroke is centered on its line, so at y = 0 only the lower half of a thick stroke lies
        // inside the bounds.
        canvas.drawLine(0, 0, getBounds().width(), 0, paint);
    }

    /**
     * Alpha and color filters have no effect.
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
