/*
 * Calls Listener.start every interval milliseconds directly on the Timer's own background thread,
 * with no Handler. start schedules a new task, stop cancels it, and close ends the Timer.
 */
package com.ralnorel.bet;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimerSimple
{
    final Listener listener;
    long interval = 0;
    long startTime = 0;
    Timer timer = new Timer();
    TimerTask task;

    interface Listener
    {
        void start();
    }

    PeriodicTimerSimple(long delay, Listener l)
    {
        this.interval = delay;
        this.listener = l;
    }

    void start()
    {
        task = new TimerTask()
        {
            @Override
            public void run()
            {
                listener.start();
            }
        };

        // The task field is overwritten here, so a second start without stop leaves the earlier
        // task running. start after close throws IllegalStateException because the cancelled Timer
        // is reused.
        timer.schedule(task, interval, interval);
    }

    void stop()
    {
        // Cancels only the task, so the Timer can take another start.
        if(task != null) task.cancel();
    }

    void close()
    {
        if(timer != null) timer.cancel();
    }
}
