package com.gallaza.zalneLio.helpers;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if there's an
 * explicit call to setValue() or call().
 * <p>
 * Note that only one observer is going to be notified of changes.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    /**
     * Raised by every setValue and cleared by the first wrapper that delivers the value. Each
     * value reaches at most one observer and is not replayed when an observer subscribes again.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {

        hasActiveObservers();

        // Registers a wrapper, not the caller's observer, so calling removeObserver with the
        // original instance will not find it.
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });

    }


    /**
     * Emits a null value to the observer.
     */
    @MainThread
    public void call() {
        setValue(null);
    }


    @Override
    public void setValue(@Nullable T t) {
        // Raised before super.setValue, because that call delivers to active observers at once.
        // Raised afterwards, the wrappers would still see false and drop the value.
        pending.set(true);
        super.setValue(t);
    }
}
