/*
 * Draws a rounded two-part bar in onDraw: a green segment for the used fraction and a remainder
 * coloured by style, with the used and left labels centred in their segments. The bonus screen
 * sets the texts, the typeface, the progress and the style. setTypeface must be called for labels
 * to have a size, because textSizePx starts at 0 and is computed only there. totalText is stored
 * by setTexts, but onDraw never reads it.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class BonusProgressBar extends RelativeLayout {
    float progress = 0.0f;
    static final int ProgressStyleGrey = 0;
    static final int ProgressStyleFrozen = 1;
    static final int ProgressStyleYellow = 2;
    int style = ProgressStyleGrey;
    final Paint paint = new Paint();
    RectF rect  = new RectF();
    Path path = new Path();
    float[] bottom = new float[8];
    /**
     * The label size in dp. setTypeface converts it to pixels for the current display density.
     */
    int textSize = 14;
    float textSizePx = 0.0f;
    int fillColor = 0xffff0000;
    String leftText = "left";
    String usedText = "Used";
    String totalText = "midle";

    public BonusProgressBar(Context context) {
        super(context);
        init();
    }

    public BonusProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public BonusProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setTexts(String left, String used, String total) {
        this.leftText = left;
        this.usedText = used;
        this.totalText = total;
    }

    /**
     * Requests both layout and redraw. The value is used as a fraction of the width, so 1.0 is a
     * full bar.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        requestLayout();
        invalidate();
    }

    public void init ()
    {
        // A layout normally skips its own onDraw. This call turns drawing back on so the bar is
        // painted.
        setWillNotDraw(false);
    }

    void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);

        Resources r = getContext().getResources();
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)textSize, r.getDisplayMetrics());

        paint.setTextSize(textSizePx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int backColor;
        if (style == ProgressStyleFrozen) {
            backColor = 0xff46aed3;
        }
        else if (style == ProgressStyleYellow) {
            backColor = 0xffed9f35;
        }
        else {
            backColor = 0xffa2a2a2;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.0f);
        int width = getWidth();
        int height = getHeight();
        Context context = getContext();
        Resources resources = context.getResources();
        float radius = resources.getDimensionPixelSize(R.dimen.dialog_corner);
        // For example, width 300 and progress 0.4 give 120 filled pixels.
        int filled_width = (int) (width * progress);

        // With no progress, a single rounded rectangle in the style colour fills the whole bar.
        if (progress <= 0.0f) {
            paint.setColor(backColor);
            rect.set(1, 1, width - 1, height - 1);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        else {
            path.reset();
            paint.setColor(0xff0f943d);
            // Radii come in corner pairs: top-left, top-right, bottom-right, bottom-left. Only the
            // left corners of the green part are rounded, and the second path rounds only the
            // right corners, so the two parts meet with a square seam at filled_width.
            float[] radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
            rect.set(1, 1, filled_width, height - 1);
            path.addRoundRect(rect, radii, Path.Direction.CW);
            path.close();
            canvas.drawPath(path, paint);
            path.reset();
            paint.setColor(backColor);
            radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
            rect.set(filled_width, 1, width - 1, height - 1);
            path.addRoundRect(rect, radii, Path.Direction.CW);
            path.close();
            canvas.drawPath(path, paint);
        }
        // Pushes the baseline down by about a third of the text height so the labels sit near the
        // vertical centre. For example, 28 px text gives an offset of 9.8.
        float text_offset = textSizePx * 0.35f;
        paint.setColor(0xffffffff);

        float text_width = paint.measureText(usedText);
        // The used label is drawn only past 20 % and only if it fits inside the green part. The
        // left label is drawn only below 80 % and only if it fits in the remainder. With width 300
        // and progress 0.4, they are centred at x=60 and x=210.
        if (progress > 0.2f && text_width < filled_width)  {
            canvas.drawText(usedText, filled_width / 2, (height / 2) + text_offset, paint);
        }
        text_width = paint.measureText(leftText);
        if (progress < 0.8f && text_width < (width - filled_width))  {
            canvas.drawText(leftText, filled_width + (width - filled_width) / 2, (height / 2) + text_offset, paint);
        }
    }
}
