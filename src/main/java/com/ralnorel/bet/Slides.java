/*
 * Makes a ViewPager of slides loop endlessly and keeps a CircleIndicator in step with it.
 * setAdapter installs the adapter, creates one ChangeSlide for automatic slide changes, and starts
 * at a page near the middle of the index range. updateAdapter then sets the slide count, starts
 * the automatic changes and installs a page listener. The listener jumps back toward the middle
 * near either end and maps the page to a circle by remainder. start and stop only act on the
 * ChangeSlide once setAdapter has created it.
 */
package com.ralnorel.bet;

import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class Slides {
    private final String LOG_TAG = Slides.class.getSimpleName();
    /**
     * Page indexes are treated as laps of slidesCount pages, with middle_count laps as the centre
     * point.
     */
    public static final int max_count = 100;
    private final int middle_count = max_count/2;
    private ChangeSlide changeSlide;
    Slides() {

    }
    void stop() {
        if (changeSlide != null) {
            changeSlide.stop();
        }
    }

    /**
     * Stopping before posting restarts the automatic change; nothing happens before setAdapter has
     * created changeSlide.
     */
    void start() {
        if (changeSlide != null) {
            changeSlide.stop();
            changeSlide.post();
        }
    }

    /**
     * Zero slides hides the indicator with INVISIBLE, so it keeps its layout space.
     */
    void updateIndicator(int count, CircleIndicator indicator) {
        indicator.SetNumCircles(count);
        if (count > 0) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    PagerAdapter getAdapter(View container) {
        ViewPager pages = container.findViewById(R.id.slides);
        if (pages == null) {
            return null;
        }
        return pages.getAdapter();
    }

    /**
     * changeSlide must already exist, so setAdapter has to run first. The new page listener
     * replaces any earlier one and captures this slidesCount.
     */
    void updateAdapter(final int slidesCount, View container) {
        final ViewPager pages = container.findViewById(R.id.slides);
        if (pages == null) {
            return;
        }

        changeSlide.setSlidesCount(slidesCount);
        changeSlide.post();

        final CircleIndicator indicator = container.findViewById(R.id.indicator);
        updateIndicator(slidesCount, indicator);
        pages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                if (slidesCount == 0) {
                    return;
                }
                // jump back towards the middle near either end so the slides loop endlessly
                int slide = i;
                // With 3 slides, page 2 moves to 2+150 = 152 and page 298 moves to 298-150 = 148;
                // the circle stays the same because 2%3 = 152%3 and 298%3 = 148%3 = 1.
                if (i < slidesCount) {
                    slide = i + slidesCount * middle_count;
                } else if (i > slidesCount*(max_count-1)) {
                    slide = i - slidesCount * middle_count;
                }
                pages.setCurrentItem(slide);
                int active = slide%slidesCount;
                indicator.SetActiveCircle(active);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }


    /**
     * Creates ChangeSlide only once, for the first ViewPager found, and starts every new adapter
     * at page count*middle_count so the loop's first slide lines up with circle 0.
     */
    void setAdapter(FragmentStatePagerAdapter adapter, int count, View container) {
        ViewPager pages = container.findViewById(R.id.slides);
        if (pages == null) {
            return;
        }
        if (changeSlide == null) {
            changeSlide = new ChangeSlide(pages);
        }

        pages.setAdapter(adapter);
        final CircleIndicator indicator = container.findViewById(R.id.indicator);
        updateIndicator(count, indicator);
        pages.setCurrentItem(count*middle_count);
        updateAdapter(count, container);
        pages.setCurrentItem(count*middle_count);
        indicator.SetActiveCircle(0);
    }
}
