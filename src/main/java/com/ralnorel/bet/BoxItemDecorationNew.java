/*
 * Draws grouped boxes behind a list laid out by a LinearLayoutManager. getItemOffsets insets each
 * child by the padding Rect, which the constructor fills from DIVIDER_HEIGHT, so gaps appear
 * between rows. onDraw fills the canvas with backColor and then calls onDrawUnder. onDrawUnder
 * draws a hairline above each non-header row and filled boxColor rectangles, each spanning from
 * one header row to the row before the next. Offsets and drawing share the same padding, so the
 * rectangles line up with the insets.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class BoxItemDecorationNew extends RecyclerView.ItemDecoration {
    private final LinearLayoutManager layoutManager;
    private final Drawable borders;
    /**
     * Rows of this view type open a new box and get no divider line above them.
     */
    private int headerType = 0;
    private int dividerColor;
    /**
     * Shared by both drawing phases; onDrawUnder sets its color before each phase (divider color,
     * then box color).
     */
    Paint paint = new Paint();
    int backColor, boxColor, shadowColor;

    public BoxItemDecorationNew(LinearLayoutManager layoutManager,
                                Drawable dividerDrawable,
                                int headerViewType,
                                int dividerColor,
                                int backColor,
                                int boxColorNew,
                                int DIVIDER_HEIGHT
    ) {
        this.layoutManager = layoutManager;
        this.borders = dividerDrawable;
        this.headerType = headerViewType;

        this.dividerColor = dividerColor;
        // A stroke width of 0 draws hairlines one pixel wide whatever the canvas scale.
        paint.setStrokeWidth(0);
        paint.setColor(dividerColor);

        this.backColor = backColor;
        this.boxColor = boxColorNew;

        shadowColor = Color.parseColor("#757575");

        // All four sides use the same inset, e.g. 8 gives 8 px on each side.
        padding.top = DIVIDER_HEIGHT;
        padding.bottom = DIVIDER_HEIGHT;
        padding.left = DIVIDER_HEIGHT;
        padding.right = DIVIDER_HEIGHT;

    }

    /**
     * Field initializers run before the constructor body, so this Rect already exists when the
     * constructor writes to it.
     */
    Rect padding = new Rect();

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The background goes down first, so boxes sit above it and the children, drawn after
        // onDraw, sit above both.
        c.drawColor(backColor);
        onDrawUnder(c, parent, state);
        super.onDraw(c, parent, state);
    }

    public void onDrawUnder(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }
        // Both positions are -1 (NO_POSITION) when nothing is laid out; then findViewByPosition
        // returns null and the box pass below is skipped by its >= 0 check.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        View lastView = null;

        paint.setColor(dividerColor);
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View view = layoutManager.findViewByPosition(i);
            lastView = view;

            if (view != null && adapter.getItemViewType(i) != headerType) {
                canvas.drawLine(view.getLeft(), view.getTop(), view.getRight(), view.getTop(), paint);
            }
        }
        // A closing line along the bottom of the last row is drawn only when the adapter's final
        // item is on screen.
        if (lastVisibleItem >= parent.getAdapter().getItemCount() - 1) {
            if (lastView != null)
                canvas.drawLine(lastView.getLeft(), lastView.getBottom(), lastView.getRight(), lastView.getBottom(), paint);
        }

        paint.setColor(boxColor);
        // When a header is the first visible row but sits below the top edge, the tail of the
        // previous group is still showing above it. E.g. header top 120 with padding 8 gives a box
        // from -32 to 112.
        if (firstVisibleItem>0) {
            View firstView = layoutManager.findViewByPosition(firstVisibleItem);
            if (firstView != null) {
                if (adapter.getItemViewType(firstVisibleItem) == headerType) {
                    int pos = firstView.getTop();
                    if (firstVisibleItem != 0) {
                    if (pos >0)
                        drawShadowBox(canvas, 0, -40, parent.getRight(), pos, padding, paint);
                }

                }
            }
        }

        if (firstVisibleItem >= 0) {
            // A first visible row of view type 0 is left out of box tracking, so the walk starts
            // at the next position.
            if (adapter.getItemViewType(firstVisibleItem) == 0) firstVisibleItem++;
            View box_end_view = null;
            View box_start_view = null;

            int i;
            // box_start_view holds the header that opened the current group, and box_end_view
            // holds the last row passed. Reaching a header, or position 0, closes the group before
            // it.
            for (i = firstVisibleItem; i <= lastVisibleItem; i++) {
                View view = layoutManager.findViewByPosition(i);
                if (adapter.getItemViewType(i) == headerType || i == 0) {
                if (i != firstVisibleItem)
                    if (box_start_view != null) {
                        // Trace with header top 100, last row bottom 400 and padding 8: the bounds
                        // are 92..416, and drawShadowBox insets them to 100..408.
                        drawShadowBox(canvas, 0, box_start_view.getTop() - padding.top, parent.getRight(), +box_end_view.getBottom() + padding.bottom + padding.bottom, padding, paint);
                    } else {
                        // box started above the visible area
                        if (i > firstVisibleItem)
                            drawShadowBox(canvas, 0, -40, parent.getRight(), box_end_view.getBottom() + padding.bottom + padding.bottom, padding, paint);

                    }
                    // The header just reached becomes the start of the next group.
                    box_start_view = view;

                }
                box_end_view = view;
            }
            // Closes the group still open at the bottom of the visible range.
            if (box_end_view != null) {
                if (box_start_view != null)
                    drawShadowBox(canvas, 0, box_start_view.getTop() - padding.top, parent.getRight(), box_end_view.getBottom() + padding.bottom + padding.bottom, padding, paint);
                else {
                    // A group whose header is above the screen is drawn from just above the top
                    // edge, provided at least one row was walked.
                    if (i > firstVisibleItem)
                        drawShadowBox(canvas, 0, -40, parent.getRight(), box_end_view.getBottom() + padding.bottom + padding.bottom, padding, paint);
                }

            }

        }
        super.onDrawOver(canvas, parent, state);
    }

    void drawShadowBox(Canvas canvas, int l, int t, int r, int b, Rect padding, Paint paint) {
        // Every edge is pulled inward by the padding, so the box sits inside the bounds the caller
        // passed.
        canvas.drawRect(l + padding.left + 0, t + padding.top + 0, r - padding.right + 0, b - padding.bottom + 0, paint);


    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // View type 0 gets only vertical insets, and other non-header rows get insets on all sides
        // plus an extra bottom inset on the adapter's last row. Header rows get a top inset only.
        // If headerType is 0, the first branch wins.
        final int pos = parent.getChildAdapterPosition(view);
        int type = parent.getAdapter().getItemViewType(pos);
        if (type == 0) {
            outRect.top += padding.top;
            outRect.bottom += padding.bottom;

            return;
        } else if (type != headerType) {
            outRect.top += padding.top;
            outRect.bottom += padding.bottom;
            outRect.left += padding.left;
            outRect.right += padding.right;
            if (pos == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom += padding.bottom;
            }
            return;
        } else
            outRect.top += padding.top;

    }
}
