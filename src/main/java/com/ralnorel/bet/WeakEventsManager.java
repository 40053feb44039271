/*
 * Holds listeners through weak references so registering does not keep them alive; FireEvent hands
 * its parameter to each listener still reachable, and Remove drops the first entry referring to
 * that same instance.
 */
package com.ralnorel.bet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WeakEventsManager {
    public void FireEvent(Object param){
        for(WeakReference<WeakEventsListener> el:all){
            WeakEventsListener l = el.get();
            if(l!=null){
                l.OnEvent(param);
            }
        }

    }
    public void Add(WeakEventsListener l){
        all.add(new WeakReference<>(l));
    }
    public void Remove(WeakEventsListener l){
        for(WeakReference<WeakEventsListener> el:all){
            WeakEventsListener listener=el.get();
            if(listener==l){
                // Breaking right after removal stops the loop before the changed list is iterated
                // again.
                all.remove(el);
                break;
            }
        }
    }
    public interface WeakEventsListener{
        void OnEvent(Object param);
    }
    private ArrayList<WeakReference<WeakEventsListener>> all = new ArrayList<>();
}
