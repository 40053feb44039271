/*
 * Animates a number shown in a TextView from its current value to a target in 100 ms steps, driven
 * by a PeriodicTimerSimple that calls update on each tick. moveTo sets the target and the step per
 * tick. update advances by that step, clamps at the target and stops the timer there, then posts
 * the formatted text with its prefix and postfix.
 */
package com.ralnorel.bet;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ShowInterpolatedNumber {
    float current;
    float to;
    float increase;
    final long interval = 100;
    private WeakReference<TextView> output;
    String prefix = "";
    String postfix = "";
    PeriodicTimerSimple timer = new PeriodicTimerSimple(interval, new PeriodicTimerSimple.Listener() {
        @Override
        public void start() {
            ShowInterpolatedNumber.this.update();
        }
    } );
    void close() {
         timer.close();
    }
    /**
     * update(prefix, postfix, view) must have run first, since output is read here.
     */
    void update() {
        current += increase;
        // Clamping in the direction of travel stops an overshoot when the step does not divide the
        // distance exactly.
        if (increase < 0) {
            if (current < to) {
                current = to;
                timer.stop();
            }
        } else if (current > to) {
            current = to;
            timer.stop();
        }
        TextView out = output.get();
        if (out != null) {
            // post hands setText to the view's UI thread; since the view is held weakly, a
            // collected view simply gets no text.
            out.post(new Runnable() {
                @Override
                public void run() {
                    out.setText(prefix + String.format("%.2f", current) + postfix);
                }
            });

        }
    }

    void update(String prefix, String postfix, TextView textView) {
        this.prefix = prefix;
        this.postfix = postfix;
        output = new WeakReference<>(textView);
    }
    public void moveTo(float to, float time) {
        this.to = to;
        float rest = to - current;
        // The cast applies to time*1000 before the long division. Moving from 0 to 10 over 0.5 s
        // gives 500/100 = 5 ticks of 2. Anything under 0.1 s gives 0 ticks and jumps straight to
        // the target.
        long count = (long) (time*1000)/interval;
        if (count == 0) {
            increase = 0;
            current = to;
            update();
        } else {
            increase = rest/count;
            timer.start();
        }
    }
}
