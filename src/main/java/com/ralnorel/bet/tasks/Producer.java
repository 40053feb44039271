/*
 * Queues items and hands each one, in order, to every registered consumer, then empties the queue.
 */
package com.ralnorel.bet.tasks;

import java.util.ArrayList;

public class Producer<T> {
    ArrayList<Consumer<T>> consumers = new ArrayList<>();
    ArrayList<T> items = new ArrayList<>();


    public void consume(T t) {
        items.add(t);
        consumeAll();
    }

    public void consumeAll() {
        for (T item : items) {
            for (Consumer<T> consumer : consumers)
                consumer.consume(item);
        }
        // Clearing after delivery stops items from being sent twice. With no consumers, items are
        // dropped without being delivered.
        items.clear();
    }

    public void add(Consumer<T> consumer) {
        consumers.add(consumer);

    }

    public void remove(Consumer<T> consumer) {
        consumers.remove(consumer);

    }
}
