/*
 * Advances a ViewPager on a timer. ChangeSlide posts itself on timerHandler every
 * Constants.getChangeSlideTime() ms. On each tick, if there is an adapter and more than one slide,
 * PageTurner begins a fake drag and moves the pager in growing steps every 20 ms until it ends the
 * drag. Touching the pager cancels any drag and restarts the delay. Both runnables share the one
 * Handler; post() starts the cycle and stop() cancels both.
 */
package com.ralnorel.bet;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

class ChangeSlide implements Runnable, View.OnTouchListener {
    private final Handler timerHandler = new Handler();
    private final ViewPager pages;
    private PageTurner pageTurner;
    /**
     * The default of 0 keeps pages from turning until setSlidesCount is given a value above 1.
     */
    private int slidesCount = 0;

    public ChangeSlide(final ViewPager pages) {
        this.pages = pages;
        pageTurner = new PageTurner(timerHandler, pages);
        pages.setOnTouchListener(this);
    }

    void setSlidesCount(int slidesCount) {
        this.slidesCount = slidesCount;
    }

    void stop() {
        pageTurner.stop();
        timerHandler.removeCallbacks(this);
    }

    void post() {
        // Removing first leaves at most one pending tick however often post is called.
        timerHandler.removeCallbacks(this);
        timerHandler.postDelayed(this, Constants.getChangeSlideTime());
    }

    @Override
    public void run() {
        if (pages.getAdapter() != null && slidesCount > 1) pageTurner.post();
        // The tick is rescheduled even when no turn happens, so the timer keeps running until
        // stop.
        post();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        pageTurner.stop();
        post();
        // Returning false lets the ViewPager handle the touch normally; the touch only resets the
        // timer.
        return false;
    }

    private static class PageTurner implements Runnable {
        private final Handler handler;
        private final ViewPager pager;

        private int count = 0;

        private PageTurner(Handler handler, ViewPager pager) {
            this.handler = handler;
            this.pager = pager;
        }

        public void post() {
            try {
                PagerAdapter adapter = pager.getAdapter();
                if (adapter == null || adapter.getCount() == 0) return;

                // The step counter restarts at 0 for every turn.
                count = 0;
                pager.beginFakeDrag();
                handler.postDelayed(this, 20);
            } catch (Exception e) {
            }
        }

        public void stop() {
            try {
                handler.removeCallbacks(this);
                if (pager.isFakeDragging()) {
                    this.count = 0;
                    pager.endFakeDrag();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            try {
                // stop() ends the drag, which makes any queued step return here without moving.
                if (!pager.isFakeDragging())
                    return;

                PagerAdapter adapter = pager.getAdapter();
                if (adapter == null || adapter.getCount() == 0) {
                    pager.endFakeDrag();
                    return;
                }

                if (this.count < 20) {
                    count = count + 1;
                    // Step n moves the pager by -n² px. After 20 steps the total is 1²+…+20² =
                    // 2870 px toward the next page, and endFakeDrag then lets the pager settle.
                    pager.fakeDragBy(-count * count);
                    handler.postDelayed(this, 20);
                } else {
                    pager.endFakeDrag();
                }
            } catch (Exception e) {
            }
        }
    }
}
