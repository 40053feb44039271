/*
 * Does the same pressed and released tinting as CustomImageButton, but as a RelativeLayout. Its
 * child ImageView with id icon shows the drawable, and an optional child with id down is shown
 * only while pressed. Colors and the icon come from the IconTextButton attributes or the setters.
 * onFinishInflate paints the released state once the children exist, and touches pass through
 * onDown, onUp and a GestureDetector that reports confirmed single taps. setOnlyCheckBehavior
 * swaps in a handler that only marks the pressed state and clicks on tap.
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
import android.widget.RelativeLayout;

public class CustomImageButton2 extends RelativeLayout {

    enum State {
        UP, DOWN;
    }

    private State state = State.UP;

    private int iconId;
    private int color;
    private int activeColor;
    private boolean decorate = true;
    /**
     * Mutated so its color filter stays local to this button.
     */
    private Drawable icon;

    interface Listener {
        void onClick(View view);
    }

    private Listener listener;

    public void decorate(boolean decorate) {
        this.decorate = decorate;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
        icon = getResources().getDrawable(this.iconId).mutate();
    }

    public void setColors(int color, int activeColor) {
        this.color = color;
        this.activeColor = activeColor;
    }

    /**
     * Looked up on each call, so it returns null until the layout's children have been added.
     */
    public ImageView getIcon() {
        return (ImageView) findViewById(R.id.icon);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private GestureDetector gestureDetector;

    public CustomImageButton2(Context context) {
        super(context);
        init();
    }

    /**
     * Runs before super.onFinishInflate but after the inflater has attached the children, so
     * getIcon already finds the image view here.
     */
    @Override
    protected void onFinishInflate() {
        if (iconId != 0) {
            icon = getResources().getDrawable(this.iconId).mutate();
            onUp(CustomImageButton2.this);
        }
        super.onFinishInflate();
    }

    /**
     * Reads by index from the IconTextButton styleable. Absent values default to 0, and the array
     * is recycled in every case.
     */
    void setFrom(AttributeSet attrs) {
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

    public CustomImageButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFrom(attrs);
        init();
    }

    public CustomImageButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFrom(attrs);
        init();
    }

    /**
     * Shows the pressed look and the down view, then calls the listener. The look remains until
     * onUp runs.
     */
    public void click(){
        if (listener != null && state == State.UP) {
            onDown(CustomImageButton2.this);
            state = State.UP;
            listener.onClick(CustomImageButton2.this);
        }
    }

    /**
     * Without the press and release steps of init, a tap leaves the button in its pressed look
     * until onUp is called.
     */
    public void setOnlyCheckBehavior() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null && state == State.UP) {
                    CustomImageButton2.this.onDown(CustomImageButton2.this);
                    state = State.UP;
                    listener.onClick(CustomImageButton2.this);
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
                    listener.onClick(CustomImageButton2.this);
                }
                return true;
            }
        });
        setClickable(true);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onDown(view);
                        break;

                    // Cancellation counts as a release, so the down view is hidden again when a
                    // parent takes the touch.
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
            // LightingColorFilter ignores alpha, so multiplying by black and adding the color
            // fills the icon's shape with that color.
            icon.setColorFilter(new LightingColorFilter(0xFF000000, color));
            getIcon().setImageDrawable(icon);
        } else {
            getIcon().setImageDrawable(this.icon);
        }
        // The down view is optional; it is hidden on release and shown in onDown.
        View down = findViewById(R.id.down);
        if (down != null) {
            down.setVisibility(GONE);
        }
    }

    void onDown(View view) {
        if (decorate) {
            Drawable icon = this.icon;
            icon.setColorFilter(new LightingColorFilter(0xFF000000, activeColor));
            getIcon().setImageDrawable(icon);
        } else {
            getIcon().setImageDrawable(this.icon);
        }
        View down = findViewById(R.id.down);
        if (down != null) {
            down.setVisibility(VISIBLE);
        }
    }
}
