/*
 * Producer that keeps queued items while paused and delivers them to consumers once resumed.
 */
package com.ralnorel.bet.tasks;

public class PausableProducer<T> extends Producer<T> {
    boolean paused = false;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        consumeAll();
    }

    @Override
    public void consumeAll() {
        // Items added through consume are still queued while paused, so they pile up until resume
        // flushes them.
        if (paused) return;
        super.consumeAll();
    }
}
