/*
 * Callback that receives one item of type T at a time from a Producer.
 */
package com.ralnorel.bet.tasks;

public interface Consumer<T> {
     void consume(T item);
}
