package com.tibco.pof.util;

import java.util.Iterator;

/**
 * Wraps a plain Iterator and passes every call straight through. It releases the inner iterator as
 * soon as hasNext reports that the items are exhausted.
 */
public class AbstractStreamingIterator implements StreamingIterator {

   protected Iterator mIterator;

   public AbstractStreamingIterator(Iterator iterator) {
        mIterator = iterator;
    }

    public boolean hasNext() {
        boolean hasNext = mIterator.hasNext();
        if (!hasNext)
            release();
        return hasNext;
    }

    public Object next() {
        return mIterator.next();
    }

    public void remove() {
        mIterator.remove();
    }

    public void release() {
        // Release is forwarded only to inner StreamingIterators; for plain iterators it does
        // nothing.
        if (mIterator instanceof StreamingIterator) {
            ((StreamingIterator) mIterator).release();
        }
    }

    public void finalize() {
        release();
    }

    public Iterator getInnerIterator() {
        return mIterator;
    }
}
