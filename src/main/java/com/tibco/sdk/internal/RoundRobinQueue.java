/*
 * Keeps distinct elements, compared by equals, and a cursor that each call to next advances. All
 * access is synchronized on the queue.
 */
package com.tibco.sdk.internal;

import java.util.Vector;

/**
 * A list that hands out its elements in turn, starting again at the first after the last.
 */
public class RoundRobinQueue {
    private final Vector items = new Vector();
    private int position = 0;

    public synchronized void add(Object item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public synchronized void remove(Object item) {
        int idx = items.indexOf(item);
        if (idx < 0) {
            return;
        }
        items.remove(idx);
        // Keeps the rotation on the element that would have come next.
        if (idx < position) {
            position--;
        }
    }

    /**
     * Returns the next element in turn, or null when the queue is empty.
     */
    public synchronized Object next() {
        if (items.isEmpty()) {
            return null;
        }
        // position passes the end after next returns the last element, or after the last element
        // is removed; it wraps to 0 here.
        if (position >= items.size()) {
            position = 0;
        }
        return items.get(position++);
    }

    public synchronized int size() {
        return items.size();
    }
}
