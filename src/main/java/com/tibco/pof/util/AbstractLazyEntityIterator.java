/*
 * Lazy, single-pass iterator base class: subclasses supply items one at a time through
 * resolveNextOne, and a null result marks the end. hasNext fetches at most one item ahead and
 * caches it. next hands the cached item over and marks the cache as spent. Once released, the
 * iterator reports no further items.
 */
package com.tibco.pof.util;

import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.log.Logger;

public abstract class AbstractLazyEntityIterator implements EntityIterator {

    private Object nextObject = null;
    /**
     * True when nextObject has not yet been fetched, or has already been returned by next(). The
     * next call to hasNext or next must then fetch again.
     */
    private boolean pending = true;
    private boolean released = false;

    public void release() {
        this.released = true;
    }

    public void finalize() {
        this.release();
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
    protected abstract Object resolveNextOne();

    /**
     * Any runtime exception or error from the subclass releases the iterator before it is
     * rethrown. After that, hasNext answers false.
     */
    private void fetchNext() {
        try {
            nextObject = this.resolveNextOne();
        } catch (java.lang.RuntimeException re) {
            this.release();
            throw re;
        } catch (java.lang.Error e) {
            this.release();
            throw e;
        }
    }
    
    public boolean hasNext() {
        if (released)
            return false;
        if (pending) {
            this.fetchNext();
            // isComplete runs only here, when hasNext reaches the end. An iterator that was
            // released early or that failed never calls it.
            if(nextObject == null) {
                this.release();
                isComplete();
                return false;
            }
            pending = false;
        }
        return true;
    }

    // subclasses might want to do something fancy when they are done,
    // but only if the hasNext() loop was run to completion
    protected void isComplete() {
    }

    public Object next() {
        if (released) {
            // use of iterators after release is treated as an error
            IllegalStateException e = new IllegalStateException("Iterator has already been released.");
            e.printStackTrace();
            throw e;
        }
        if(pending) {
            this.fetchNext();
            if(nextObject == null)
                this.release();
        }
        // Reset here so that calling next() twice without hasNext() fetches a new item rather than
        // returning the same one again.
        pending = true;

        // A null reaches this point only when next() was called after the subclass ran out of
        // items. Instead of throwing, the code logs a stack trace at debug level and returns null.
        if(nextObject == null) {
            // log the stack trace before returning null
            IllegalStateException fromApp = new IllegalStateException("Application called next() without hasNext() first (based on the initial size of the Collection). In the meantime another thread has removed one of the iteration elements. Returning null - hopefully the application can handle this - ideally the program should be changed not to use this calling pattern.");

            Logger.getLogger().debug("errorRole", "Iterator", Logger.getExceptionStackTrace(fromApp), null);
            return null;
        }
        return nextObject;    
    }
    
}
