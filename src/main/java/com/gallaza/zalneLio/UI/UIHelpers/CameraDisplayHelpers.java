/*
 * Computes a centred rectangle of the given aspect ratio (width over height) inside a view, inset
 * by 5% of the shorter side on that side's two edges, with the other direction centred.
 */
package com.gallaza.zalneLio.UI.UIHelpers;

import android.graphics.PointF;
import android.graphics.RectF;

public class CameraDisplayHelpers {
    // set padding value in percent % (from 0.0 to 1.0)
    private final static double paddingValueCamera = 0.05;

    /**
     * Returns null when aspectRatio is -1. Example: 1000x2000 with ratio 1.5 gives x 50, width
     * 900, height 600, y 700, so RectF(50, 700, 950, 1300).
     */
    public static RectF getVisibleArea(int width, int height, double aspectRatio) {
        // visible area
        PointF startPoint = new PointF();
        int finalWidth;
        int finalHeight;

        if (aspectRatio == -1d) {
            return null;
        }

        if (width <= height) {
            startPoint.x = (float) (width * paddingValueCamera);
            finalWidth = (int) (width - (2 * startPoint.x));
            finalHeight = (int) (finalWidth / aspectRatio);

            startPoint.y = (height - finalHeight) / 2;
        } else {
            startPoint.y = (int) (height * paddingValueCamera);
            finalHeight = (int) (height - (2 * startPoint.y));
            finalWidth = (int) (finalHeight * aspectRatio);

            startPoint.x = (width - finalWidth) / 2;
        }

        PointF endPoint = new PointF(startPoint.x + finalWidth, startPoint.y + finalHeight);

        return new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

}
