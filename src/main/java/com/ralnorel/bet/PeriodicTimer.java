/*
 * Calls Listener.start every delay milliseconds, first after one delay. The Timer thread sends a
 * message, and the Handler runs the listener on the thread it was created on. Scheduling starts in
 * the constructor, and stop ends it for good.
 */
package com.ralnorel.bet;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimer
{
    final Listener listener;
    final Timer timer = new Timer();

    /**
     * The Handler binds to the looper of the constructing thread, so the object must be created on
     * a thread that has a Looper.
     */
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

    PeriodicTimer(long delay, Listener l)
    {
        this.listener = l;

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.sendMessage(Message.obtain(handler));
            }
        }, delay, delay);
    }

    void stop()
    {
        // A cancelled Timer cannot schedule again. Messages already sent may still reach the
        // listener.
        if(timer != null) timer.cancel();
    }
}
