/*
 * Calls Listener.start every interval on the Handler's thread, like PeriodicTimer, but it can be
 * paused and started again. It also adds up the time spent running across pauses. start replaces
 * both the task and the Timer. pause cancels only the task and adds the elapsed span to allTime.
 */
package com.ralnorel.bet;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimerMega
{
    final Listener listener;
    long interval = 0;
    /**
     * Total milliseconds from finished start-to-pause spans. startTime is when the current span
     * began, and 0 while paused.
     */
    long allTime = 0;
    long startTime = 0;
    Timer timer = new Timer();
    TimerTask task;

    final Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            listener.start();
            return true;
        }
    });

    interface Listener
    {
        void start();
    }

    PeriodicTimerMega(long delay, Listener l)
    {
        this.interval = delay;
        this.listener = l;
    }

    void start()
    {
        // A second start without a pause keeps the first start time, so the running span is not
        // cut short.
        if(startTime == 0) startTime = System.currentTimeMillis();
        if(task != null) task.cancel();

        task = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.sendMessage(Message.obtain(handler));
            }
        };

        // A new Timer is needed because a cancelled Timer, for example after stop, rejects
        // schedule with IllegalStateException.
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(task, interval, interval);
    }

    long getRunningTime()
    {
        long nowTime = System. currentTimeMillis();
        // Holds only while running. Example: pause after 3000 ms makes allTime 3000, and 2000 ms
        // after the next start this returns 5000. While paused startTime is 0, so now itself is
        // added.
        return allTime+(nowTime-startTime);
    }

    void pause()
    {
        long nowTime = System. currentTimeMillis();
        allTime = allTime+(nowTime-startTime);
        startTime = 0;
        if(task != null) task.cancel();
    }

    void stop()
    {
        if(timer != null) timer.cancel();
    }
}
