/*
 * Rotates a text view between two angles with a 300 ms linear animation, and tracks a four-step
 * fold state so that fold and unfold calls can reverse a running animation from its current angle.
 * unfold and fold start the animator, onAnimationEnd turns the in-progress state into its end
 * state, and the set*State methods jump straight to an end angle. The range defaults to 0 to 90
 * degrees and can be changed with setRange.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class Arrow extends TextView implements Animator.AnimatorListener {

    enum State {
            FOLDED, UNFOLDING, UNFOLDED, FOLDING
    }
    private static final long animationTime = 300;
    /**
     * One animator is reused for every transition; its start and end values are replaced before
     * each start.
     */
    private final ObjectAnimator animation = ObjectAnimator.ofFloat(this,  "rotation", Float.valueOf(0f), Float.valueOf(0f));
    private State state = State.FOLDED;
    private int to = 90;
    private int from = 0;

    /**
     * Sets the angle to zero without touching state, whereas resetProper uses the range start.
     */
    void reset() {
        setRotation(0);
    }

    void resetProper() {
        setRotation(from);
    }

    void setFoldedState() {
        animation.cancel();
        state = State.FOLDED;
        setRotation(from);
    }

    void setUnfoldedState() {
        animation.cancel();
        state = State.UNFOLDED;
        setRotation(to);
    }

    /**
     * Only stores the angles; the view does not move until the next transition or set*State call.
     */
    void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Arrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Arrow(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void init() {
        animation.setInterpolator(new LinearInterpolator());
        animation.addListener(this);
        animation.setDuration(animationTime);
    }



    /**
     * Starting from getRotation lets a reversal continue from the current angle: with the default
     * range, unfolding while folding at 40 degrees animates 40 to 90, still over the full 300 ms.
     * Calls made while UNFOLDING or UNFOLDED are ignored.
     */
    public void unfold() {
        if(state == State.FOLDED) {
            animation.cancel();
            state = State.UNFOLDING;
            animation.setFloatValues(getRotation(), to);
            animation.start();
        }
        else if(state == State.FOLDING) {
            // Cancel comes before the state change because cancelling a running animator also
            // dispatches onAnimationEnd; setting UNFOLDING first would let that callback mark the
            // arrow UNFOLDED before the new animation runs.
            animation.cancel();
            state = State.UNFOLDING;
            animation.setFloatValues(getRotation(), to);
            animation.start();
        }
    }

    /**
     * Counts a fold in progress as folded, so a caller toggling on this value reverses a running
     * animation.
     */
    public boolean isFolded() {
        return state == State.FOLDED || state == State.FOLDING;
    }

    public void fold() {
        if(state == State.UNFOLDED) {
            animation.cancel();
            state = State.FOLDING;
            animation.setFloatValues(getRotation(), from);
            animation.start();
        }
        else if(state == State.UNFOLDING) {
            animation.cancel();
            state = State.FOLDING;
            animation.setFloatValues(getRotation(), from);
            animation.start();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if(state == State.UNFOLDING) {
            state = State.UNFOLDED;
        }
        else if(state == State.FOLDING) {
            state = State.FOLDED;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
