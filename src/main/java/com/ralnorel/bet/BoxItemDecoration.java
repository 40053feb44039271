/*
 * A RecyclerView decoration that groups a vertical list into padded boxes, one per section that
 * starts at a header-type item or at position 0. getItemOffsets adds the padding around each
 * section. onDraw fills the background colour under the items. onDrawOver draws a divider line
 * above each non-header item and below the final item, then draws the borders drawable around each
 * visible section. When BuildConfig.type is AppType.LT, none of the overlays are drawn.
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

class BoxItemDecoration extends RecyclerView.ItemDecoration {
    private final LinearLayoutManager layoutManager;
    private final Drawable           borders;
    private       int                dividerColor;
    int backColor;
    int shadowColor;


    /**
     * Compared with adapter.getItemViewType to find where sections start.
     */
    private       int                headerType  = 0;

    Paint paint = new Paint();
    Rect  padding = new Rect();

    public BoxItemDecoration(LinearLayoutManager layoutManager, Drawable borders, int headerViewType, int dividersColor, int backColor) {
        // Uses 20 px padding on all four sides.
        this(layoutManager, borders, headerViewType, dividersColor, backColor, 20);
    }

    public BoxItemDecoration(LinearLayoutManager layoutManager, Drawable borders, int headerViewType, int dividersColor, int backColor, int padding)
    {
        this.layoutManager = layoutManager;
        this.borders = borders;
        this.headerType = headerViewType;
        this.dividerColor = dividersColor;
        this.paint.setStrokeWidth(0);
        this.paint.setColor(dividersColor);
        this.backColor = backColor;
        shadowColor = Color.parseColor("#757575");

        this.padding.top = padding;
        this.padding.bottom = padding;
        this.padding.left = padding;
        this.padding.right = padding;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        canvas.drawColor(backColor);
        super.onDraw(canvas, parent, state);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (BuildConfig.type == AppType.LT) {
            return;
        }
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) return;
        // Used as the box top when a section's header is above the screen. The box edge then lies
        // off-screen and the box reads as continuing upward.
        final int topPadding = -40;
        final int first = layoutManager.findFirstVisibleItemPosition();
        final int last = layoutManager.findLastVisibleItemPosition();

        Drawable divider = borders;
        View child = null,box_top = null, box_bottom = null;
        // dividers above every non-header item
        for (int i = first; i <= last; i++) {
            child = layoutManager.findViewByPosition(i);
            if (child == null) continue;
            int type = adapter.getItemViewType(i);
            if (type != headerType) {
                c.drawLine(child.getLeft(), child.getTop(), child.getRight(), child.getTop(), paint);
            }
        }

        // After the loop, child is the last visible view found. If the last visible position is
        // the adapter's final item, its bottom line is drawn too.
        if (last >= parent.getAdapter().getItemCount() - 1 && child != null) {
            c.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), paint);
        }

        // When the first visible item is a header other than position 0 and there is space above
        // it, a box is drawn for the end of the section above. The box ends one padding above the
        // header, and the same drawable is then drawn again at those bounds.
        if (first >= 0) {
            View topChild = layoutManager.findViewByPosition(first);
            if (topChild != null && adapter.getItemViewType(first) == headerType) {
                int topBounds = topChild.getTop() - padding.top;
                if (first != 0 && topBounds > 0) {
                    drawShadowBox(c, 0, topPadding, parent.getRight(), topBounds, padding);

                    divider.setBounds(0, topPadding, parent.getRight(), topBounds);
                    divider.draw(c);
                }
            }
        }

        // one box per section, from its header to the item before the next header
        if (first >= 0) {
            int i;
            // box_bottom still holds the item before the current one when a new header is reached.
            // That header closes the box of the previous section before it opens its own.
            for (i = first; i <= last; i++) {
                child = layoutManager.findViewByPosition(i);
                int type = adapter.getItemViewType(i);
                if (type == headerType || i == 0) {
                    if (i != first) {
                        if (box_top != null) {
                            drawShadowBox(c, 0, box_top.getTop() - padding.top, parent.getRight(), box_bottom.getBottom() + padding.bottom, padding);
                        } else if (i > first) {
                            drawShadowBox(c, 0, topPadding, parent.getRight(), box_bottom.getBottom() + padding.bottom, padding);
                        }
                    }
                    box_top = child;
                }
                box_bottom = child;
            }

            // Closes the last open section, which ends at the last visible item.
            if (box_bottom != null) {
                if (box_top != null) {
                    drawShadowBox(c, 0, box_top.getTop() - padding.top, parent.getRight(), box_bottom.getBottom() + padding.bottom, padding);
                } else if (i > first) {
                    drawShadowBox(c, 0, topPadding, parent.getRight(), box_bottom.getBottom() + padding.bottom, padding);
                }
            }
        }
        super.onDrawOver(c, parent, state);
    }

    void drawShadowBox(Canvas c, int left, int top, int right, int bottom, Rect padding) {
        // Insets the box by the padding and then nudges each edge by a few pixels. For example,
        // bounds 0,100,1080,400 with padding 20 become 17,119,1064,426.
        borders.setBounds(left + padding.left - 3, top + padding.top - 1, right - padding.right + 4, bottom - padding.bottom + 6);
        borders.draw(c);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int pos = parent.getChildAdapterPosition(view);

        // A header or position 0 gets top padding, and every item gets side padding. The final
        // item and any item just before a header get bottom padding. For example, in the list H,
        // A, B, H, C, both H items get top padding, and B and C get bottom padding.
        if (parent.getAdapter().getItemViewType(pos) == headerType || pos == 0) {
            outRect.top += padding.top;
        }
        outRect.left += padding.left;
        outRect.right += padding.right;
        if (pos == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom += padding.bottom;
        } else if (parent.getAdapter().getItemViewType(pos + 1) == headerType) {
            outRect.bottom += padding.bottom;
        }
    }
}
