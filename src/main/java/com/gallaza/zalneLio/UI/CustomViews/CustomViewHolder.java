package com.gallaza.zalneLio.UI.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gallaza.zalneLio.UI.UIHelpers.DpToPixelConverter;

/**
 * Overlay on the camera preview that frames what to photograph: a rectangle around a document, or
 * an oval for the face. The area outside the frame is shaded while the transparent background is
 * visible. It draws nothing until setValuesForRectangle or drawOval is called.
 */
public class CustomViewHolder extends View {

    private static final int FRAME_STROKE_DP = 2;
    /** The oval takes this share of the view's width and is this much taller than wide. */
    private static final float OVAL_WIDTH_SHARE = 0.7f;
    private static final float OVAL_HEIGHT_TO_WIDTH = 1.3f;

    private boolean shouldDrawRectangle;
    private boolean shouldDrawOval;
    private boolean transparentBackgroundVisible = true;

    private final RectF frame = new RectF();
    private final Path backgroundPath = new Path();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomViewHolder(Context context) {
        this(context, null);
    }

    public CustomViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DpToPixelConverter.dpToPx(FRAME_STROKE_DP));
        framePaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x99000000);
    }

    public boolean getShouldDrawRectangle() {
        return shouldDrawRectangle;
    }

    public boolean getShouldDrawOval() {
        return shouldDrawOval;
    }

    public void changeTransparentBackgroundVisibility(boolean visible) {
        transparentBackgroundVisible = visible;
    }

    /**
     * The rectangle in this view's pixels; replaces an oval.
     */
    public void setValuesForRectangle(int left, int top, int right, int bottom) {
        frame.set(left, top, right, bottom);
        shouldDrawRectangle = true;
        shouldDrawOval = false;
    }

    /**
     * Replaces a rectangle with the face oval, centred in the view.
     */
    public void drawOval() {
        shouldDrawOval = true;
        shouldDrawRectangle = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shouldDrawRectangle && !shouldDrawOval) {
            return;
        }
        if (shouldDrawOval) {
            float ovalWidth = getWidth() * OVAL_WIDTH_SHARE;
            float ovalHeight = ovalWidth * OVAL_HEIGHT_TO_WIDTH;
            float left = (getWidth() - ovalWidth) / 2;
            float top = (getHeight() - ovalHeight) / 2;
            frame.set(left, top, left + ovalWidth, top + ovalHeight);
        }

        if (transparentBackgroundVisible) {
            // Even-odd filling leaves the frame's inside clear.
            backgroundPath.reset();
            backgroundPath.setFillType(Path.FillType.EVEN_ODD);
            backgroundPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (shouldDrawOval) {
                backgroundPath.addOval(frame, Path.Direction.CW);
            } else {
                backgroundPath.addRect(frame, Path.Direction.CW);
            }
            canvas.drawPath(backgroundPath, backgroundPaint);
        }

        if (shouldDrawOval) {
            canvas.drawOval(frame, framePaint);
        } else {
            canvas.drawRect(frame, framePaint);
        }
    }
}
