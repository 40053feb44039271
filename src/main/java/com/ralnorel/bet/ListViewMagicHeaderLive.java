/*
 * Collapses and expands a header over a ListView in one of two modes, chosen by setChangeHeight.
 * In scroll mode, the owner forwards scroll events to UpdateOnScroll. The header then follows the
 * first row by translationY down to a floor leaving `small` pixels, and showHeader or hideHeader
 * scroll the list. In height mode, scrolling is ignored and `headerContent`'s height is animated
 * between `small` and its last full height, while a separate 300 ms animator drives progress. In
 * both modes, weakly held listeners get 1 for a fully shown header and 0 for a collapsed one.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.WeakHashMap;

public class ListViewMagicHeaderLive {

    private static final String LOG_TAG = ListViewMagicHeaderLive.class.getSimpleName();
    private final ListView listView;
    private final View header;
    private final View placeHolder;
    private AnimationUtils animationUtils;
    private final View headerContent;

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
     * True selects height mode, in which UpdateOnScroll does nothing.
     */
    private boolean changeHeight = false;

    public void setChangeHeight(boolean changeHeight) {

        this.changeHeight = changeHeight;

    }

    /**
     * Content height saved by hideHeader in height mode. It stays 0 until the first hide, so
     * showing first animates toward 0 before the end handler restores WRAP_CONTENT.
     */
    int lastHeight = 0;


    /**
     * In height mode, grows headerContent from `small` back to lastHeight while progress runs from
     * 0 to 1 over 300 ms. In scroll mode, it scrolls the list toward its top by the header height
     * plus the current offset; height 200 at -140 gives -340.
     */
    public void showHeader() {
        if (changeHeight) {

            animationUtils.heightFromTo(headerContent, small, lastHeight, new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    ViewGroup.LayoutParams params = headerContent.getLayoutParams();
                    // Returning to WRAP_CONTENT lets the content resize with its children after
                    // the fixed-height animation.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    headerContent.requestLayout();

                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled grow also restores WRAP_CONTENT, so the content is not left at
                    // an in-between fixed height.
                    onAnimationEnd(animator);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


            // Progress comes from its own animator, separate from the height animation.
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    onScrollProgress((Float) animation.getAnimatedValue());
                }
            });
            va.setDuration(300);
            va.start();

        } else {
            placeHolder.post(new Runnable() {
                @Override
                public void run() {

                    float y = header.getTranslationY();
                    int q = (int) (y - lastHeaderHeight);
                    listView.smoothScrollBy(q, 300);
                }
            });
        }
    }

    /**
     * In height mode, saves the current content height, shrinks the content to `small` and runs
     * progress from 1 to 0. In scroll mode, it scrolls toward the list's end by the header height
     * minus `small`, e.g. 200 - 60 = 140 pixels.
     */
    public void hideHeader() {
        if (changeHeight) {
            lastHeight = headerContent.getHeight();
            animationUtils.heightFromTo(headerContent, headerContent.getHeight(), small, null);
            ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    onScrollProgress((Float) animation.getAnimatedValue());
                }
            });
            va.setDuration(300);
            va.start();


        } else {
            placeHolder.post(new Runnable() {
                @Override
                public void run() {
                    header.getTranslationY();
                    int offsetHide = -(lastHeaderHeight - small);
                    listView.smoothScrollBy(-offsetHide, 300);
                }
            });
        }
    }

    private void onScrollProgress(float progress) {
        for (Listener l : listeners.keySet()) {
            l.onScrollProgress(progress);
        }
    }

    interface Listener {
        void onScrollProgress(float progress);
    }

    /**
     * No scroll listener is installed here; scroll positions arrive only through UpdateOnScroll.
     */
    ListViewMagicHeaderLive(ListView listView, View header, View placeHolder, int small, AnimationUtils animationUtils, View headerContent) {
        this.listView = listView;
        this.header = header;
        this.placeHolder = placeHolder;
        this.animationUtils = animationUtils;
        this.headerContent = headerContent;
        this.small = small;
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
     * In height mode the scroll position is not applied, so the header keeps its translation while
     * heights animate.
     */
    public void UpdateOnScroll(final int firstVisibleItem, int visibleItemCount, int totalItemCount){
        if (!changeHeight)
            updateHeaderPosition(firstVisibleItem, totalItemCount);
    }

    /**
     * Runs later on the placeholder's queue; the placeholder must have layout params by then.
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
        // The floor leaves min(small, header height) pixels showing; a header of 200 with small 60
        // gives -140.
        int lowerBound = -p0 +
                (s0 > p0 ? p0 : s0);

        if (totalItemCount == 0) {
            newHeight = 0;
        } else if (firstVisibleItem > 0) {
            newHeight = lowerBound;
        } else {
            View top = listView.getChildAt(0);
            int p = (top == null) ? 0 : top.getTop();
            newHeight = p < lowerBound ? lowerBound : p;
        }

        if ((int) header.getTranslationY() != (int) newHeight) {
            header.setTranslationY(newHeight);
            // Only whole-pixel changes are applied. A first-row top of -70 over a floor of -140
            // reports 0.5.
            onScrollProgress(1 - newHeight / lowerBound);
        }
    }
}
