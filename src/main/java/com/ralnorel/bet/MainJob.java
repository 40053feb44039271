/*
 * Job that runs one numbered task on Main through a weak reference, doing nothing once Main has
 * been collected.
 */
package com.ralnorel.bet;

import java.lang.ref.WeakReference;

class MainJob implements Job<Boolean, Boolean> {
    WeakReference<Main> main;
    int task;

    public MainJob(Main main, int task) {
        this.main = new WeakReference<>(main);
        this.task = task;
    }

    @Override
    public void Run(IResult<Boolean, Boolean> param) {
        Main test = main.get();
        if (test != null) {
            test.RunTask(task, param);
        }
    }
}
