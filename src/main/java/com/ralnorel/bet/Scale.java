/*
 * Scales a view tree by one factor, taken from a container's size relative to reference
 * dimensions: fixed layout sizes, margins, padding and text size all change. saveChildren stores
 * the unscaled state of each descendant as view tags. Later each child is restored from its
 * snapshot before scaling, so repeated scaling starts from the original values and does not
 * compound. Callers should save while the tree is at its original size and has been measured, then
 * scale; loadOldChildrenWidth restores the whole saved tree. A StopScalingFrame is itself saved
 * and scaled, but its descendants are neither.
 */
package com.ralnorel.bet;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Scale {
    /**
     * Snapshot of a view's four padding values, stored under PADDING_TAG.
     */
    static class Padding {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Padding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Uses the root's current laid-out size as the reference, so the root must already have been
     * laid out.
     */
    public static void scaleContents(View rootView, View container) {
        scaleContents(rootView, container, rootView.getWidth(), rootView.getHeight());
    }

    public static void scaleContents(View rootView, View container, int width, int height) {
        // The smaller ratio keeps the content inside both axes, e.g. a 1080x1600 container against
        // a 720x1280 reference gives min(1.5, 1.25) = 1.25.
        final float scaleFactor = Math.min(
                (float) container.getWidth() / width,
                (float) container.getHeight() / height);
        scaleViewAndChildren(rootView, scaleFactor, 0);
    }

    public static void scaleContentsHeight(View container, View view, int height) {
        // Height-only factor, e.g. a container measured 900 high against a reference of 600 gives
        // 1.5.
        final float scaleFactor = (float) container.getMeasuredHeight() / height;
        scaleViewAndChildren(view, scaleFactor, 0);
    }

    public static void scaleContentsWidth(View container, View view) {
        // The reference is the view's own measured width at call time.
        final float scaleFactor = (float) container.getMeasuredWidth() / view.getMeasuredWidth();
        scaleViewAndChildren(view, scaleFactor, 0);
    }

    public static void scaleContentsWidth(View container, View view, int width) {
        final float scaleFactor = (float) container.getMeasuredWidth() / width;
        scaleViewAndChildren(view, scaleFactor, 0);
    }

    public static void scaleViewAndChildren(View root, float scale, int level) {
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

        // FILL_PARENT and WRAP_CONTENT are negative sentinels and are left alone. Compound
        // assignment truncates to int, e.g. width 201 at scale 0.5 becomes 100.
        if (layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT &&
                layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.width *= scale;
        }

        if (layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT &&
                layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.height *= scale;
        }

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) layoutParams;
            marginParams.leftMargin *= scale;
            marginParams.topMargin *= scale;
            marginParams.rightMargin *= scale;
            marginParams.bottomMargin *= scale;
        }

        // Setting the params back makes the view request a new layout with the changed values.
        root.setLayoutParams(layoutParams);

        // Padding is scaled from the view's current values and truncated.
        int paddingLeft = (int) (root.getPaddingLeft() * scale);
        int paddingTop = (int) (root.getPaddingTop() * scale);
        int paddingRight = (int) (root.getPaddingRight() * scale);
        int paddingBottom = (int) (root.getPaddingBottom() * scale);

        root.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to avoid a
            // second density conversion.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }

        // The frame itself has been scaled by this point; returning here leaves its children at
        // their current size.
        if (root instanceof StopScalingFrame) {
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                // Each child is restored from its snapshot first, so the factor applies to its
                // original size. A child with no snapshot is scaled from its current values.
                loadScaleState(view);
                scaleViewAndChildren(view, scale, level + 1);
            }
        }
    }

    public static void saveScaleState(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // The params are copied so that later in-place scaling of the live params cannot
            // change the snapshot. A MarginLayoutParams copy keeps the margins; other params keep
            // only width and height.
            view.setTag(R.string.LAYOUT_PARAMS_TAG, new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) layoutParams));
        } else if (layoutParams instanceof ViewGroup.LayoutParams) {
            view.setTag(R.string.LAYOUT_PARAMS_TAG, new ViewGroup.LayoutParams(layoutParams));
        }

        view.setTag(R.string.PADDING_TAG, new Padding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                view.getPaddingBottom()));

        Integer textSize = (Integer) view.getTag(R.string.TEXT_SIZE_TAG);
        if (view instanceof TextView) {
            // Text size is stored as whole pixels, truncated from the float.
            view.setTag(R.string.TEXT_SIZE_TAG, (int)((TextView) view).getTextSize());
        }

        // Measured sizes are zero until the view has been measured, so saving should follow a
        // layout pass.
        view.setTag(R.string.WIDTH_TAG, view.getMeasuredWidth());
        view.setTag(R.string.HEIGHT_TAG, view.getMeasuredHeight());
    }

    /**
     * Writes the saved values into the view's existing params object rather than replacing it. A
     * missing tag leaves that property as it is.
     */
    public static void loadScaleState(View view) {
        ViewGroup.LayoutParams layoutParams =
                (ViewGroup.LayoutParams) view.getTag(R.string.LAYOUT_PARAMS_TAG);
        if (layoutParams != null) {
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                // Casts the live params by the snapshot's type, which assumes the view still has
                // the same kind of params it had when saved.
                ViewGroup.MarginLayoutParams marginParams =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                ViewGroup.MarginLayoutParams tmpMarginParams =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.bottomMargin = tmpMarginParams.bottomMargin;
                marginParams.leftMargin = tmpMarginParams.leftMargin;
                marginParams.rightMargin = tmpMarginParams.rightMargin;
                marginParams.topMargin = tmpMarginParams.topMargin;
                marginParams.width = tmpMarginParams.width;
                marginParams.height = tmpMarginParams.height;
            } else if (layoutParams instanceof ViewGroup.LayoutParams) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = layoutParams.width;
                params.height = layoutParams.height;
            }
        }

        Integer textSize = (Integer) view.getTag(R.string.TEXT_SIZE_TAG);
        if (textSize != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        Padding padding = (Padding) view.getTag(R.string.PADDING_TAG);
        if (padding != null) {
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    /**
     * Saved measured width if present, otherwise the current measured width.
     */
    public static int loadScaleStateWidth(View view) {
        if (view.getTag(R.string.WIDTH_TAG) != null) {
            return (int) view.getTag(R.string.WIDTH_TAG);
        }
        return view.getMeasuredWidth();
    }

    public static int loadScaleStateHeight(View view) {
        if (view.getTag(R.string.HEIGHT_TAG) != null) {
            return (int) view.getTag(R.string.HEIGHT_TAG);
        }
        return view.getMeasuredHeight();
    }

    /**
     * Each child gets its own factor: the parent's measured width over that child's saved width.
     * For example, a parent 1080 wide and a child saved at 720 give 1.5, so siblings can end up
     * with different factors.
     */
    public static void scaleChildrenWidth(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                loadScaleState(child);

                int width = loadScaleStateWidth(child);
                scaleContentsWidth(view, group.getChildAt(i), width);
            }
        }
    }

    /**
     * Restores the saved params, text size and padding of every descendant recursively, undoing
     * earlier scaling; the view passed in is not restored itself.
     */
    public static void loadOldChildrenWidth(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                loadScaleState(child);
                loadOldChildrenWidth(child);
            }
        }
    }

    /**
     * Each child's factor is the parent's measured height over that child's saved height, e.g.
     * 1200 over 800 gives 1.5.
     */
    public static void scaleChildrenHeight(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                loadScaleState(child);

                int height = loadScaleStateHeight(child);
                scaleContentsHeight(view, group.getChildAt(i), height);
            }
        }
    }

    /**
     * Saves descendants only, not the container itself. For a StopScalingFrame the recursion ends
     * here, although the frame was already saved by its parent's loop.
     */
    public static void saveChildren(View container) {
        if (container instanceof StopScalingFrame) {
            return;
        }

        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                saveScaleState(view);
                saveChildren(view);
            }
        }
    }
}
