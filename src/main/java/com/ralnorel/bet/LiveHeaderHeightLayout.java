/*
 * RelativeLayout that works out a minimum height as its first two children's measured heights plus
 * their top and bottom margins. The children and their MarginLayoutParams are captured in
 * onFinishInflate, so getMinHeight works only after inflation and needs at least two children with
 * margin params. The result is cached and refreshed only now and then.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class LiveHeaderHeightLayout extends RelativeLayout {

    public LiveHeaderHeightLayout(Context context) {
        super(context);
    }

    public LiveHeaderHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveHeaderHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final String LOG_TAG = LiveHeaderHeightLayout.class.getSimpleName();

    View first, seond;

    ViewGroup.MarginLayoutParams firstParams, secondParams;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        first = getChildAt(0);
        seond = getChildAt(1);

        firstParams = (ViewGroup.MarginLayoutParams) first.getLayoutParams();
        secondParams = (ViewGroup.MarginLayoutParams) seond.getLayoutParams();
    }

    int height = -1;

    int counter = 0;

    /**
     * Measures both children at the given width with unspecified height; margins 4+4 and 2+2 with
     * heights 30 and 20 give 62.
     */
    int getMinHeight(int widthMeasureSpec) {

        ++counter;

        // Re-measure on first call and then every 60 calls
        if (height < 0 || counter > 60) {
            first.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            seond.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            height = firstParams.bottomMargin + firstParams.topMargin + (secondParams.bottomMargin + secondParams.topMargin)+ first.getMeasuredHeight() + seond.getMeasuredHeight();

            counter = 0;

        }

        return height;
    }
}
