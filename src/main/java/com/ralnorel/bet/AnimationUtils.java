/*
 * Runs the app's view transitions: fades, slides along X or Y, scale-ins and margin or height
 * changes driven by per-frame layout updates. Most methods build a fresh animator per call. Its
 * end listener hides the view when the view is leaving and clears the animator's target. fade,
 * moveIn, moveOut, moveFromRight and moveOutRight instead reuse six animators built once in the
 * constructor and retarget them on each call. Paired slides from moveLeft and moveRight are kept
 * in a shared list, so a new slide first ends any still running on the same views. Nearly every
 * method then calls main.disableFor, which is skipped until setMain has been called.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class AnimationUtils {
    /**
     * Duration in milliseconds of every fixed-length animation here; only showFor takes its
     * durations from the caller instead.
     */
    public static final int animationLength = 300;
    /**
     * Value handed to main.disableFor after most animations start; it is 200 larger than
     * animationLength, and moveOutToUpNew passes 300 instead.
     */
    public static final int disableLength = 500;
    private static final String LOG_TAG;
    static {
        LOG_TAG = AnimationUtils.class.getSimpleName();
    }
    /**
     * View that fade is taking out; fadeOut's end listener reads this field when it fires, not
     * when it starts.
     */
    private View from;
    private final ObjectAnimator fadeIn;
    private final ObjectAnimator fadeOut;
    private final ObjectAnimator moveIn;
    private final ObjectAnimator moveOut;
    private final ObjectAnimator moveInRight;
    private final ObjectAnimator moveOutRight;
    /**
     * View that fade is bringing in; fadeIn's end listener reads this field at end time, so it
     * follows whatever pair fade last set.
     */
    private View to;
    /**
     * Outgoing and incoming animators of slides started by moveLeft and moveRight that have not
     * yet been pruned by endSlidesOn.
     */
    private final List<ObjectAnimator> slides = new ArrayList<>();

    private Main main;
    /**
     * Extra pixels added to the outgoing view's width to get the slide distance in moveLeft and
     * moveRight; 0 until setAdditionalWidth is called.
     */
    int additionWidth = 0;

    /**
     * Builds the six reusable animators once; fadeIn, fadeOut, moveIn and moveOut get
     * animationLength here, while moveInRight and moveOutRight get it in their methods.
     */
    AnimationUtils() {
        // The null targets and 0-to-1 values are only initial: each reuse sets its own target and
        // float values before starting.
        moveIn = ObjectAnimator.ofFloat(null, "translationY", 0, 1);
        moveOut = ObjectAnimator.ofFloat(null, "translationY", 1, 0);
        moveInRight = ObjectAnimator.ofFloat(null, "translationX", 0, 1);
        moveOutRight = ObjectAnimator.ofFloat(null, "translationX", 1, 0);
        moveIn.setDuration(animationLength);
        moveOut.setDuration(animationLength);
        fadeIn = ObjectAnimator.ofFloat(null , "alpha", 0, 1);
        fadeIn.setDuration(animationLength);
        // On end, the current incoming view is forced to full alpha; a cancel takes the same path,
        // so an interrupted fade does not leave it partly transparent.
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                to.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        fadeOut = ObjectAnimator.ofFloat(null , "alpha", 1, 0);
        fadeOut.setDuration(animationLength);
        // On end or cancel the outgoing view is made fully transparent and removed from layout
        // with GONE.
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setAlpha(0);
                from.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void setAdditionalWidth(int width) {
        this.additionWidth = width;
    }

    /**
     * Shows a view, holds it, then hides it: the middle animator keeps alpha at 1 only to fill
     * waitDuration in the sequence. With 200, 1000 and 200 the view reaches full alpha at 200 ms,
     * starts fading at 1200 ms and becomes GONE at 1400 ms.
     */
    void showFor(final View view, long inDuration, long waitDuration, long outDuration) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Alpha is zeroed before the view becomes visible, so it does not show for a frame at its
        // old alpha before the fade starts.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);

        ObjectAnimator objectAnimatorIn = ObjectAnimator.ofFloat(view , "alpha", 0, 1);
        objectAnimatorIn.setDuration(inDuration);

        ObjectAnimator objectAnimatorWait = ObjectAnimator.ofFloat(view , "alpha", 1, 1);
        objectAnimatorWait.setDuration(waitDuration);

        final ObjectAnimator objectAnimatorOut = ObjectAnimator.ofFloat(view , "alpha", 1, 0);
        objectAnimatorOut.setDuration(outDuration);
        // Only the last step hides the view; clearing its target and listeners on end stops the
        // animator referencing the view.
        objectAnimatorOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorOut.setTarget(null);
                objectAnimatorOut.removeAllListeners();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // play(a).before(b) chains the three steps, each waiting for the previous one to finish.
        animatorSet.play(objectAnimatorIn).before(objectAnimatorWait);
        animatorSet.play(objectAnimatorWait).before(objectAnimatorOut);
        animatorSet.play(objectAnimatorOut);
        animatorSet.start();
    }

    /**
     * A fresh animator per call, so fades on different views share no state, unlike fade, which
     * reuses one pair.
     */
    void fadeIn(final View view) {
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view , "alpha", 0, 1);
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        objectAnimator.setDuration(AnimationUtils.animationLength);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // The view stays visible at alpha 1; only the animator's target and listeners are
            // cleared.
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimator.setTarget(null);
                objectAnimator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        disableFor();
    }

    /**
     * Both overloads do nothing when no Main has been set through setMain.
     */
    private void disableFor() {
        if (main != null) {
            main.disableFor(disableLength);
        }
    }

    private void disableFor(int time) {
        if (main != null) {
            main.disableFor(time);
        }
    }

    /**
     * Neither resets alpha nor sets the view visible first; the animator starts at alpha 1
     * regardless of the view's current alpha.
     */
    void fadeOut(final View view) {
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view , "alpha", 1, 0);
        objectAnimator.setDuration(AnimationUtils.animationLength);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimator.setTarget(null);
                objectAnimator.removeAllListeners();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        disableFor();
    }

    void moveLeft(final View from, final View to) {
        moveLeft(from, to, null);
    }

    /**
     * Slides from out to the left while to comes in from the right, both over animationLength. A
     * given listener goes on the outgoing animator, so its end fires when from has slid out.
     * Example: from 1080 px wide and additionWidth 20 gives from moving 0 to -1100 and to moving
     * 1100 to 0. If from has not been laid out, its width is 0 and only additionWidth is
     * travelled.
     */
    void moveLeft(final View from, final View to, Animator.AnimatorListener listener) {
        // The 1.5 values are overwritten below once the width is known.
        final ObjectAnimator moveFrom = ObjectAnimator.ofFloat(from, "translationX", 0, -1.5f);
        final ObjectAnimator moveTo = ObjectAnimator.ofFloat(to, "translationX", 1.5f, 0);
        moveFrom.setDuration(AnimationUtils.animationLength);
        moveTo.setDuration(AnimationUtils.animationLength);
        // The distance comes from from's width only; to's own width is not used.
        int width = from.getWidth() + additionWidth;
        moveFrom.setFloatValues(0, -width);
        moveTo.setFloatValues(width, 0);

        if (listener != null) {
            moveFrom.addListener(listener);
        }

        // The end step hides the outgoing view and clears its target; endSlidesOn relies on that
        // null target to prune the slide.
        moveFrom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                moveFrom.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The incoming view keeps its visibility after the slide; only its target is cleared.
        moveTo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The incoming view becomes visible only once its animator starts, already placed
                // at its offset start value.
                to.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moveTo.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Must run before the new animators are added, or they would be ended at once, since they
        // target the same views.
        endSlidesOn(from, to);
        slides.add(moveFrom);
        slides.add(moveTo);
        moveFrom.start();
        moveTo.start();
        disableFor();
    }

    /**
     * A slide still running on either view ends before the next one starts: its end would hide the view that
     * the next one shows. Ended slides have no target.
     */
    private void endSlidesOn(View from, View to) {
        // Iterates a copy because end() runs listeners right away, and a caller's listener could
        // start another slide that changes slides mid-loop.
        for (ObjectAnimator slide : new ArrayList<>(slides)) {
            if (slide.getTarget() == from || slide.getTarget() == to) {
                slide.end();
            }
        }
        // Drops every animator whose end listener has already run, whether ended just now or
        // finished earlier on its own.
        slides.removeIf(slide -> slide.getTarget() == null);
    }

    void moveRight(final View from, final View to) {
        moveRight(from, to, null);
    }

    /**
     * Mirror of moveLeft: from goes 0 to +width and to comes from -width to 0, so with a width of
     * 1100 both views move right.
     */
    void moveRight(final View from, final View to, Animator.AnimatorListener listener) {
        final ObjectAnimator moveFrom = ObjectAnimator.ofFloat(from, "translationX", 0, -1.5f);
        final ObjectAnimator moveTo = ObjectAnimator.ofFloat(to, "translationX", 1.5f, 0);
        moveFrom.setDuration(AnimationUtils.animationLength);
        moveTo.setDuration(AnimationUtils.animationLength);
        int width = from.getWidth() + additionWidth;
        moveFrom.setFloatValues(0, width);
        moveTo.setFloatValues(-width, 0);

        if (listener != null) {
            moveFrom.addListener(listener);
        }

        moveFrom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                moveFrom.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        moveTo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                to.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                moveTo.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        endSlidesOn(from, to);
        slides.add(moveFrom);
        slides.add(moveTo);
        moveFrom.start();
        moveTo.start();
        disableFor();
    }

    /**
     * Slides a view in from its own width to the right. It stays visible afterwards and is not
     * added to slides, so endSlidesOn never ends it.
     */
    void moveInFromRight(final View from) {
        moveInFromRight(from, from.getWidth());
    }

    /**
     * moveLength is in pixels of translationX; 0 gives no movement, and a negative value brings
     * the view in from the left.
     */
    void moveInFromRight(final View from, int moveLength) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationX", moveLength, 0);
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    /**
     * Slides the view out by its width and hides it. translationX is left at that width, so the
     * next show must set its own start value, as moveInFromRight does.
     */
    void moveOutToRight(final View from) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationX", 0, from.getWidth());
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    /**
     * Moves a view by changing its right margin rather than its translation, so surrounding layout
     * reflows each frame. The layout params must be MarginLayoutParams, or the cast throws
     * ClassCastException. Example: h1 0 and h2 -300 takes the margin from 0 to -300 px over
     * animationLength.
     */
    void moveRightMargin(final View from, int h1, int h2, Animator.AnimatorListener listener) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(h1, h2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // The params object is edited in place; requestLayout makes the new margin apply
                // on the next layout pass.
                params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }

        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    /**
     * Needs RelativeLayout params. Animates leftMargin from minus the width to 0; a view not yet
     * laid out has width 0, so nothing moves. Visibility is not touched.
     */
    void moveInFromLeft(final View from) {
        int width = from.getWidth();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(-width, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });

        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    /**
     * Reverse of moveInFromLeft: leftMargin goes from 0 to minus the width and stays there, and
     * the view remains visible.
     */
    void moveOutToLeft(final View from) {
        int width = from.getWidth();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(0, -width);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });

        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    /**
     * Pulls the view up by its height through topMargin and hides it at the end. The margin stays
     * at -height, which is where moveInFromUpUseMargin starts.
     */
    void moveOutToUpUseMargin(final View from) {
        int height = from.getHeight();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(0, -height);
        // AnimatorEndListener routes cancel to this same step, so an interrupted move still hides
        // the view.
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator valueAnimator) {
                from.setVisibility(View.GONE);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });

        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    /**
     * Counterpart of moveOutToUpUseMargin, with topMargin going from -height to 0. It does not set
     * the view visible, so a view hidden by that method stays GONE until the caller shows it.
     */
    void moveInFromUpUseMargin(final View from) {
        int height = from.getHeight();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(-height, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });

        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    void moveInFromUp(final View from) {
        moveInFromUp(from, from.getHeight());
    }

    /**
     * Drops the view in from height pixels above its place using translationY, and leaves it
     * visible there.
     */
    void moveInFromUp(final View from, int height) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationY", -height, 0);
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();

    }

    /**
     * Same steps as moveInFromUp, including the disableLength passed on to disableFor.
     */
    void moveInFromUpNew(final View from) {
        moveInFromUpNew(from, from.getHeight());
    }

    void moveInFromUpNew(final View from, int height) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationY", -height, 0);
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    /**
     * Scales down from 120% while fading in; the set's duration applies animationLength to all
     * three animators. Alpha is zeroed first, so the view does not flash at full alpha before the
     * set starts.
     */
    void scaleIn(final View from) {
        List<Animator> animations = new ArrayList<>();
        animations.add(ObjectAnimator.ofFloat(from, "scaleX", 1.2f, 1.f));
        animations.add(ObjectAnimator.ofFloat(from, "scaleY", 1.2f, 1.f));
        animations.add(ObjectAnimator.ofFloat(from, "alpha", 0, 1));
        from.setAlpha(0);
        final AnimatorSet move = new AnimatorSet();
        move.setTarget(from);
        move.setDuration(AnimationUtils.animationLength);
        move.playTogether(animations);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    /**
     * Shrinks to 80% while fading out, then hides the view. Scale stays at 0.8 and alpha at 0;
     * scaleIn sets both start values itself, so it can bring the view back.
     */
    void scaleOut(final View from) {
        final List<Animator> animations = new ArrayList<>();
        animations.add(ObjectAnimator.ofFloat(from, "scaleX", 1.f, 0.8f));
        animations.add(ObjectAnimator.ofFloat(from, "scaleY", 1.f, 0.8f));
        animations.add(ObjectAnimator.ofFloat(from, "alpha", 1, 0));
        final AnimatorSet move = new AnimatorSet();
        move.setTarget(from);
        move.setDuration(AnimationUtils.animationLength);
        move.playTogether(animations);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                move.setTarget(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    void moveOutToUp(final View from) {
        moveOutToUp(from, from.getHeight());
    }

    /**
     * translationY is reset to 0 only after the view is GONE, so the view is at its rest position
     * for the next show without appearing there first.
     */
    void moveOutToUp(final View from, int height) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationY", 0, -height);
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                move.setTarget(null);
                from.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor();
    }

    void moveOutToUpNew(final View from) {
        moveOutToUpNew(from, from.getHeight());
    }

    /**
     * Same as moveOutToUp except that disableFor receives 300 instead of disableLength.
     */
    void moveOutToUpNew(final View from, int height) {
        final ObjectAnimator move = ObjectAnimator.ofFloat(from, "translationY", 0, -height);
        move.setDuration(AnimationUtils.animationLength);
        move.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                from.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                move.setTarget(null);
                from.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        move.start();
        disableFor(300);
    }

    /**
     * Cross-fades two views using the shared fadeIn and fadeOut animators. Cancelling runs their
     * end listeners while this.from and this.to still hold the previous pair. The earlier outgoing
     * view is hidden and the earlier incoming one set to alpha 1 before the fields are
     * overwritten.
     */
    void fade(final View from, final View to) {
        fadeIn.cancel();
        fadeOut.cancel();
        this.from = from;
        this.to = to;
        // Both views are made visible at their start alphas, so neither jumps when the animators
        // begin.
        from.setAlpha(1);
        to.setAlpha(0);

        from.setVisibility(View.VISIBLE);
        to.setVisibility(View.VISIBLE);

        fadeIn.setTarget(to);
        fadeOut.setTarget(from);

        fadeIn.start();
        fadeOut.start();
        disableFor();
    }

    /**
     * Slides a view up with the shared moveIn animator, from margin pixels below to 0; margin 200
     * starts it 200 px lower. Cancelling first finishes any previous use, and removeAllListeners
     * stops listeners from earlier calls piling up on the reused animator.
     */
    void moveIn(final View view, int margin) {
        moveIn.cancel();
        moveIn.setTarget(view);
        view.setVisibility(View.VISIBLE);
        moveIn.setFloatValues(margin, 0);
        moveIn.setDuration(AnimationUtils.animationLength);
        moveIn.removeAllListeners();
        moveIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveIn.start();
        disableFor();
    }

    /**
     * Slides down by margin, then hides the view. cancel runs before removeAllListeners, so a
     * moveOut still in flight hides its own view first.
     */
    void moveOut(final View view, int margin) {
        moveOut.cancel();
        moveOut.setTarget(view);
        moveOut.setFloatValues(0, margin);
        moveOut.setDuration(AnimationUtils.animationLength);
        moveOut.removeAllListeners();
        moveOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveOut.start();
        disableFor();
    }

    /**
     * Horizontal counterpart of moveIn on the shared moveInRight animator: translationX goes from
     * margin to 0, and a negative margin brings the view in from the left.
     */
    void moveFromRight(final View view, int margin) {
        moveInRight.cancel();
        moveInRight.setTarget(view);
        view.setVisibility(View.VISIBLE);
        moveInRight.setFloatValues(margin, 0);
        moveInRight.setDuration(AnimationUtils.animationLength);
        moveInRight.removeAllListeners();
        moveInRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveInRight.start();
        disableFor();
    }

    /**
     * Horizontal counterpart of moveOut: translationX goes from 0 to margin, then the view becomes
     * GONE, with the same cancel-before-clear order.
     */
    void moveOutRight(final View view, int margin) {
        moveOutRight.cancel();
        moveOutRight.setTarget(view);
        moveOutRight.setFloatValues(0, margin);
        moveOutRight.setDuration(AnimationUtils.animationLength);
        moveOutRight.removeAllListeners();
        moveOutRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveOutRight.start();
        disableFor();
    }

    /**
     * Animates layout height from h1 to h2 pixels, laying out again each frame; params.height
     * stays at h2 afterwards. Example: 0 to 400 opens the view to 400 px over animationLength.
     */
    void heightFromTo(final View from, int h1, int h2, Animator.AnimatorListener listener) {
        final ViewGroup.LayoutParams params = from.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(h1, h2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                from.requestLayout();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setDuration(AnimationUtils.animationLength);
        animator.start();
        disableFor();
    }

    /**
     * Until this is called, every disableFor call is skipped.
     */
    public void setMain(Main main) {
        this.main = main;
    }

    /**
     * Adapter for listeners that only need the end: cancel is routed to onAnimationEnd, so
     * subclasses override that one method. Android also calls onAnimationEnd after
     * onAnimationCancel on a running animator, so a cancel runs the override twice.
     */
    public static class AnimatorEndListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }
}
