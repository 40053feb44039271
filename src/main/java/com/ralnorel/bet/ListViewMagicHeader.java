/*
 * Collapses a header view over a ListView as the list scrolls, always keeping up to `small` pixels
 * of it visible. A placeholder view is kept at the header's measured height. On each list scroll
 * callback, the header's translationY follows the top of the first row. Each change reports a
 * progress value to weakly held listeners. showHeader and hideHeader scroll the list itself and
 * let that same callback move the header.
 */
package com.ralnorel.bet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.WeakHashMap;

public class ListViewMagicHeader {

    private static final String LOG_TAG = ListViewMagicHeader.class.getSimpleName();
    private final ListView listView;
    private final View header;
    private final View placeHolder;
    private final int small;
    /**
     * Weak keys let a listener go once nothing else refers to it; the values are unused.
     */
    private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();

    void addListener(Listener l) {
        listeners.put(l, null);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Scrolls the list toward its top by the header height plus its current offset, over 300 ms.
     * With height 200 and translation -140, it scrolls by -340. Posting it delays the scroll until
     * the placeholder's queued work runs.
     */
    public void showHeader() {
        placeHolder.post(new Runnable() {
            @Override
            public void run() {
                float y = header.getTranslationY();
                int q = (int) (y - lastHeaderHeight);
                listView.smoothScrollBy(q, 300);
            }
        });
    }

    /**
     * Scrolls the list toward its end by the header height minus `small`, e.g. 200 - 60 = 140
     * pixels, which collapses the header through the scroll callback.
     */
    public void hideHeader() {
        placeHolder.post(new Runnable() {
            @Override
            public void run() {
                header.getTranslationY();
                int offsetHide = -(lastHeaderHeight - small);
                listView.smoothScrollBy(-offsetHide, 300);
            }
        });
    }


    private void onScrollProgress(float progress) {
        for (Listener l : listeners.keySet()) {
            l.onScrollProgress(progress);
        }
    }

    interface Listener {
        void onScrollProgress(float progress);
    }

    ListViewMagicHeader(ListView listView, View header, View placeHolder, int small) {
        this.listView = listView;
        this.header = header;
        this.placeHolder = placeHolder;
        this.small = small;

        // setOnScrollListener replaces any scroll listener set earlier on this list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeaderPosition(firstVisibleItem, totalItemCount);
            }
        });

        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int h = (bottom - top);
                // lastHeaderHeight starts at -1, so the first layout always sizes the placeholder.
                if (lastHeaderHeight != h) {
                    lastHeaderHeight = h;
                    setPlaceHolderHeight(h);
                }
            }
        });
    }

    private int lastHeaderHeight = -1;

    /**
     * Runs later on the placeholder's queue, outside the layout callback that calls it. The
     * placeholder must have layout params by then.
     */
    void setPlaceHolderHeight(final int h) {
        placeHolder.post(new Runnable() {
            @Override
            public void run() {
                placeHolder.setMinimumHeight(h);
                ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
                params.height = h;
                placeHolder.requestLayout();
            }
        });
    }

    void updateHeaderPosition(int firstVisibleItem, int totalItemCount) {
        float newHeight = 0;
        int s0 = small;
        int p0 = header.getHeight();
        // The floor of the translation leaves min(small, header height) pixels showing; a header
        // of 200 with small 60 gives -140.
        int lowerBound = -p0 +
                (s0 > p0 ? p0 : s0);

        if (totalItemCount == 0) {
            newHeight = 0;
        } else if (firstVisibleItem > 0) {
            newHeight = lowerBound;
        } else {
            View top = listView.getChildAt(0);
            int p = (top == null) ? 0 : top.getTop();
            // The header follows the first child's top, clamped at the floor; a top of -70 gives
            // -70.
            newHeight = p < lowerBound ? lowerBound : p;
        }

        // Comparing as ints skips sub-pixel changes. Progress is 1 when fully shown and 0 when
        // collapsed; -70 with a floor of -140 gives 1 - 0.5 = 0.5.
        if ((int) header.getTranslationY() != (int) newHeight) {
            header.setTranslationY(newHeight);
            onScrollProgress(1 - newHeight / lowerBound);
        }
    }
}
