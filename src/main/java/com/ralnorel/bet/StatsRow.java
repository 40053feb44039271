/*
 * Draws a table row as a coloured panel rounded on only one side, top or bottom. It tints each
 * column whose child carries a colour under COLOR_TAG and draws divider lines between columns and
 * a line along the flat edge, then lets the children draw over it. set() chooses the orientation
 * and colours. The corner radius stays at 5 px until init() loads the stats_corner dimension.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;

public class StatsRow extends TableRow {
    private boolean up = true;
    private int color = 0;
    private int bordersColor = 0;
    final Paint paint = new Paint();
    private int radius = 5;

    void init() {
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.stats_corner);

    }

    public StatsRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The transparent background leaves the shape painted in dispatchDraw as the row's visible
        // background.
        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);
    }

    public StatsRow(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);
    }

    public void set(boolean up, int color, int borders) {
        this.up = up;
        this.color = color;
        this.bordersColor = borders;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);

        int width = getWidth();
        int height = getHeight();

        canvas.save();

        canvas.clipRect(0, 0, width, height);

        int top = 1;

        // extend past the clipped edge so only the opposite corners appear rounded
        if (up) {
            height += radius;
        } else {
            top -= radius;
        }

        // Example with height 40 and radius 5: when up, the rectangle spans y 1 to 44 against a
        // clip ending at 40, so its bottom corners are cut off; otherwise it spans -4 to 39 and
        // the top corners are cut.
        int bottom = height - 1;

        RectF rf = new RectF(1, top, width - 1, bottom);

        canvas.drawRoundRect(rf, radius, radius, paint);

        int count = getChildCount();

        int start = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE)
                continue;

            // Only children tagged with a colour get a tinted column; the cast expects the tag to
            // be an int.
            Object tag = child.getTag(R.string.COLOR_TAG);
            if (tag != null) {
                int childColor = (int) tag;

                canvas.save();

                if (up) {
                    canvas.clipRect(start, 0, start + child.getWidth(), height);
                } else {
                    canvas.clipRect(start, 0, start + child.getWidth(), height);
                }

                int currentStart = start;
                paint.setColor(childColor);

                // Columns other than the last are plain rectangles clipped to the column. The last
                // one starts `radius` to the left of its column, so its inner rounded corners fall
                // outside the clip and only its outer corners stay round, matching the panel.
                if (up) {
                    if (i != count - 1)
                        canvas.drawRect(currentStart, top, currentStart + getWidth(), getHeight(), paint);
                    else {
                        RectF r = new RectF(currentStart - radius, top, currentStart + child.getWidth(), height);
                        canvas.drawRoundRect(r, radius, radius, paint);
                    }
                } else {
                    if (i != count - 1)
                        canvas.drawRect(currentStart, 0, currentStart + getWidth(), getHeight() - 1, paint);
                    else {
                        RectF r = new RectF(currentStart - radius, top, currentStart + child.getWidth(), bottom);
                        canvas.drawRoundRect(r, radius, radius, paint);
                    }
                }

                canvas.restore();
            }

            // Invisible children are skipped before this line, so they take no width and later
            // columns shift left.
            start += child.getWidth();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(bordersColor);


        int currentStart = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE)
                continue;

            // No divider follows the last child; each line sits on the right edge of a visible
            // column.
            if (i == count - 1)
                continue;

            currentStart = currentStart + child.getWidth();
            if (up) {
                canvas.drawLine(currentStart, 1, currentStart, height, paint);
            } else {
                canvas.drawLine(currentStart, 0, currentStart, height - 2, paint);
            }
        }

        // Ends the clip set before the panel. The edge line that follows goes on the flat side:
        // the bottom when up, the top otherwise.
        canvas.restore();

        if (up) {
            canvas.drawLine(1, getHeight() - 1, width - 1, getHeight() - 1, paint);
        } else {
            canvas.drawLine(1, 0, width - 1, 0, paint);
        }


        // Children draw last, on top of the panel and dividers.
        super.dispatchDraw(canvas);
    }
}
