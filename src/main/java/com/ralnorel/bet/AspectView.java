/*
 * Frame layout whose height is its measured width times an aspect factor read from XML attributes;
 * the factor defaults to 1, which gives a square.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AspectView extends FrameLayout {

    private final String LOG_TAG = AspectView.class.getSimpleName();

    float aspect = 1.f;

    public AspectView(Context context) {
        super(context);
        init();
    }

    public AspectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setFrom(attrs);
    }

    public AspectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setFrom(attrs);
    }

    void init() {
    }

    /**
     * Reads the float at index 0 of the styleable array named in the call and keeps the current
     * aspect when the attribute is absent; the typed array is recycled even if reading throws.
     */
    void setFrom(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
        try {
            aspect = a.getFloat(0, aspect);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: width 400 with aspect 0.5 gives height 200. A width of zero, as with an
        // unspecified spec of size zero, falls back to the parent's normal measure.
        if(width > 0) {
            height = (int)(width * aspect);

            ViewGroup.LayoutParams p = getLayoutParams();
            // The height is written into the layout params and the minimum height, and passed to
            // super.onMeasure as an EXACTLY spec, so children are laid out at that size.
            p.height = height;

            setMinimumHeight(height);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
