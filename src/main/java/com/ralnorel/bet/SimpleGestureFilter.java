package com.ralnorel.bet;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * GestureDetector listener that reports horizontal flings as swipes. onDown stays false, so a
 * touch is only claimed (true) by the fling that ends a swipe.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    enum Swipe {
        LEFT,
        RIGHT
    }

    interface SimpleGestureListener {
        void onSwipe(Swipe direction);
    }

    private final SimpleGestureListener listener;
    private final int minDistance;
    private final int minVelocity;

    SimpleGestureFilter(Context context, SimpleGestureListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minDistance = configuration.getScaledPagingTouchSlop();
        minVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * A swipe moves further sideways than up or down, by at least the paging slop, and fast
     * enough to fling. LEFT is a finger moving right to left.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
            return false;
        }
        listener.onSwipe(dx < 0 ? Swipe.LEFT : Swipe.RIGHT);
        return true;
    }
}
