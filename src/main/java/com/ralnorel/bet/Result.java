package com.ralnorel.bet;

import java.lang.ref.WeakReference;

// The result is the object for custom callbacks.
// It holds the observer weakly so that a pending callback does not leak it.
class Result<T, E> implements IResult<T, E> {
    /**
     * Weak, so a callback arriving after the observer was collected is silently dropped.
     */
    private WeakReference<IResultObserver<T, E>> observer;

    Result(IResultObserver<T, E> observer) {
        this.observer = new WeakReference<>(observer);
    }

    /**
     * Does nothing when the observer is already gone.
     */
    public void OnError(E result) {
        IResultObserver<T, E> res = observer.get();
        if(res != null){
            res.OnError(result);
        }
    }

    public void OnResult(T result) {
        IResultObserver<T, E> res = observer.get();
        if(res != null){
            res.OnResult(result);
        }
    }
}
