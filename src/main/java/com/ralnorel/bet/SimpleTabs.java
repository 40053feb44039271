/*
 * Row of tab views in which one tab at a time is active, and the listener decides how active and
 * inactive tabs look. setActive walks the children and counts only those tagged with the item_tag
 * string. It calls enable for the tagged child whose count equals the active index and disable for
 * every other tagged child. The index therefore refers to tagged children only, not to raw child
 * positions.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SimpleTabs extends LinearLayout {
    /**
     * Stays -1 until setActive runs; an index beyond the tagged children leaves every tab
     * disabled.
     */
    int active = -1;
    interface Listener {
        void disable(View view, int pos);
        void enable(View view, int pos);
    }
    Listener listener;
    void setListener(Listener listener) {
        this.listener = listener;
    }

    public SimpleTabs(Context context) {
        super(context);
    }
    public SimpleTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SimpleTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    int getActive() {
        return active;
    }

    boolean setActive(int id) {
        return setActive(id, false);
    }

    /**
     * Returns false without touching any view when the index is unchanged and not forced; force
     * re-applies enable and disable to every tagged child. Without a listener only the index is
     * stored before the redraw.
     */
    boolean setActive(int id, boolean force) {
        if (active == id && !force) {
            return false;
        }
        active = id;
        if (listener != null) {
            int count = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View item = getChildAt(i);
                if (item == null) {
                    continue;
                }
                // only children tagged as tab items are counted
                if (!getResources().getString(R.string.item_tag).equals(item.getTag())) {
                    continue;
                }

                if (active == count) {
                    listener.enable(item, count);
                } else {
                    listener.disable(item, count);
                }
                count++;
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
