/*
 * An ImageView that tints its icon to show pressed and released states and reports taps. The icon
 * resource and both colors come from the IconTextButton attributes or from setIconId and
 * setColors, and onFinishInflate loads the icon and paints the released state. init routes touches
 * through onDown and onUp and through a GestureDetector that calls the listener on a confirmed
 * single tap. setOnlyCheckBehavior replaces that handling with one that only tints and clicks on
 * tap.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomImageButton extends ImageView {

    enum State {
        UP, DOWN;
    }

    private State state = State.UP;

    private int iconId;
    private int color;
    private int activeColor;
    private boolean decorate = true;
    /**
     * A mutated copy, so the color filter set on it does not tint other users of the same drawable
     * resource.
     */
    private Drawable icon;

    interface Listener {
        void onClick(View view);
    }

    private Listener listener;

    /**
     * When false, onUp and onDown show the icon without changing its filter.
     */
    public void decorate(boolean decorate) {
        this.decorate = decorate;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
        // Does not repaint; the new icon appears on the next onUp or onDown.
        icon = getResources().getDrawable(this.iconId).mutate();
    }

    /**
     * Takes effect on the next onUp or onDown, not immediately.
     */
    public void setColors(int color, int activeColor) {
        this.color = color;
        this.activeColor = activeColor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private GestureDetector gestureDetector;

    public CustomImageButton(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onFinishInflate() {
        // A zero id means no icon came from attributes or setIconId, so nothing is drawn here.
        if (iconId != 0) {
            icon = getResources().getDrawable(this.iconId).mutate();
            onUp(CustomImageButton.this);
        }
        super.onFinishInflate();
    }

    void setFrom(AttributeSet attrs) {
        // Reads by index from the IconTextButton styleable. Missing values default to 0, and the
        // array is recycled even if reading fails.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
        try {
            iconId = a.getResourceId(3, 0);
            color = a.getColor(1, 0);
            activeColor = a.getColor(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFrom(attrs);
        init();
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFrom(attrs);
        init();
    }

    /**
     * Paints the active color and then calls the listener. Nothing here restores the released
     * color, so it stays until onUp is called.
     */
    public void click() {
        if (listener != null && state == State.UP) {
            onDown(CustomImageButton.this);
            state = State.UP;
            listener.onClick(CustomImageButton.this);
        }
    }

    /**
     * The new touch listener drops the press and release tinting. A tap therefore leaves the icon
     * in the active color, like a check mark, until onUp is called.
     */
    public void setOnlyCheckBehavior() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null && state == State.UP) {
                    CustomImageButton.this.onDown(CustomImageButton.this);
                    state = State.UP;
                    listener.onClick(CustomImageButton.this);
                }
                return true;
            }
        });
        setClickable(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(CustomImageButton.this);
                }
                return true;
            }
        });
        setClickable(true);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A cancelled gesture is treated as a release, so the icon does not stay tinted
                // when a parent takes the touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onDown(view);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        onUp(view);
                        break;

                    default:
                        break;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void onUp(View view) {
        if (decorate) {
            Drawable icon = this.icon;
            // LightingColorFilter ignores the alpha of both arguments. Multiplying by black and
            // adding the color therefore paints every pixel in that color while keeping the icon's
            // own transparency.
            icon.setColorFilter(new LightingColorFilter(0xFF000000, color));
            setImageDrawable(icon);
        } else {
            setImageDrawable(this.icon);
        }
    }

    void onDown(View view) {
        if (decorate) {
            Drawable icon = this.icon;
            icon.setColorFilter(new LightingColorFilter(0xFF000000, activeColor));
            setImageDrawable(icon);
        } else {
            setImageDrawable(this.icon);
        }
    }
}
