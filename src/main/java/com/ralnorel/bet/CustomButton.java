/*
 * Makes a RelativeLayout act as a button. A touch listener reports presses and releases to the
 * optional StateChangeListener and passes each event to a GestureDetector. The detector calls
 * Listener.onClick only on a confirmed single tap, so a double tap produces no click and a single
 * tap arrives after the double-tap timeout. MyOnTouchListener captures the state listener when it
 * is built, so setStateChangeListener installs a new one and at once reports the up state.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomButton extends RelativeLayout {
    GestureDetector gestureDetector;
    Listener listener;

    interface Listener {
        void onClick(View view);
    }

    /**
     * Reads nothing; attributes from the layout are ignored.
     */
    void setFrom(AttributeSet attrs) {
    }

    void init() {
        setClickable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(CustomButton.this);
                }
                return true;
            }
        });
        setOnTouchListener(new MyOnTouchListener(gestureDetector, stateChangeListener));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    interface StateChangeListener {
        void onUp(View view);

        void onDown(View view);
    }

    private StateChangeListener stateChangeListener;

    /**
     * A new touch listener is needed since the installed one holds the previous state listener as
     * a final field. gestureDetector must already exist, which init ensures from every
     * constructor.
     */
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
        setOnTouchListener(new MyOnTouchListener(gestureDetector, stateChangeListener));
        if (stateChangeListener != null) {
            stateChangeListener.onUp(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (stateChangeListener != null) {
            stateChangeListener.onUp(this);
        }
    }

    /**
     * Lets code outside the touch path set the shown state, for example to reset a pressed look.
     */
    public void onUp() {
        if (stateChangeListener != null) {
            stateChangeListener.onUp(this);
        }
    }

    public void onDown() {
        if (stateChangeListener != null) {
            stateChangeListener.onDown(this);
        }
    }

    CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFrom(attrs);
        init();
    }

    CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFrom(attrs);
        init();
    }

    CustomButton(Context context) {
        super(context);
        init();
    }

    private static class MyOnTouchListener implements OnTouchListener {
        private final GestureDetector gestureDetector;
        private final StateChangeListener stateChangeListener;

        public MyOnTouchListener(GestureDetector gestureDetector, StateChangeListener stateChangeListener) {
            this.gestureDetector = gestureDetector;
            this.stateChangeListener = stateChangeListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (stateChangeListener != null) {
                        stateChangeListener.onDown(view);
                    }
                    break;
                // A cancelled gesture counts as a release, so the pressed state does not stick
                // when a parent takes over the touch.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (stateChangeListener != null) {
                        stateChangeListener.onUp(view);
                    }
                    break;
                default:
                    break;
            }
            // When this returns false, the view's own onTouchEvent also handles the event.
            return gestureDetector.onTouchEvent(event);
        }
    }
}
