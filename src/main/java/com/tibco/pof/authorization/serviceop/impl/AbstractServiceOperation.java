/*
 * Runs start and stop asynchronously. Each call sets a flag under the object's monitor and
 * launches a thread that runs the subclass hook. That thread then records success or the exception
 * under the same monitor and wakes any waiting threads with notifyAll. mStarting and mStopping let
 * only one start and one stop be in flight at a time, and a call that finds the opposite change in
 * progress waits for it once before deciding what to do. Failures never reach callers of
 * startOperation or stopOperation; checkOperation reports a start failure by rethrowing the saved
 * exception.
 */
package com.tibco.pof.authorization.serviceop.impl;

import com.tibco.pof.authorization.serviceop.ServiceOperation;

public abstract class AbstractServiceOperation implements ServiceOperation {
    
    /**
     * mStarted changes only when a change succeeds: a failed start leaves it false and a failed
     * stop leaves it true.
     */
    protected boolean mStarted = false;
    protected boolean mStarting = false;
    protected boolean mStopping = false;
    
    protected boolean mStartFailed = false;
    /**
     * Kept until the next startOperation actually launches a start, which clears it.
     */
    protected Exception mStartException = null;

    protected boolean mStopFailed = false;
    protected Exception mStopException = null;
    
    public final synchronized void startOperation() {
        if (mStopping) {
            // If it is stopping, wait until it stops
            try {
                // wait releases the monitor, so the stop thread can enter its synchronized block
                // and call notifyAll; an interrupt just ends the wait.
                this.wait();
            } catch (InterruptedException e) {
            }
        }
        // When the operation is already started or starting, the call does nothing, so repeated
        // calls never launch a second start thread.
        if (!mStarted && !mStarting) {
            mStartFailed = false;
            mStartException = null;
            mStarting = true;
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // Delays 20 ms before the hook runs; the hook runs without the monitor, so
                        // isOperationStarted and the other calls are not blocked while it works.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    boolean startFailed = false;
                    Exception startException = null;
                    try {
                        AbstractServiceOperation.this.performStartOperation();
                    } catch (Exception e) {
                        startFailed = true;
                        startException = e;
                    }
                    // Results are published under the monitor, and mStarting is cleared before
                    // notifyAll, so woken threads see the final state.
                    synchronized (AbstractServiceOperation.this) {
                        if (!startFailed) {
                            mStarted = true;
                        } else {
                            mStartFailed = startFailed;
                            mStartException = startException;
                        }
                        mStarting = false;
                        AbstractServiceOperation.this.notifyAll();
                    }
                }
            })).start();
        }
    }
    
    public abstract void performStartOperation() throws Exception;
    
    public final synchronized void stopOperation() {
        // After a successful start, mStarted is true and the stop goes ahead; after a failed
        // start, mStarted is false and the stop does nothing.
        if (mStarting) {
            // If it is starting, wait until it starts
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
        if (mStarted && !mStopping) {
            mStopping = true;
            mStopFailed = false;
            mStopException = null;
            
            (new Thread(new Runnable() {
                public void run() {
                    boolean stopFailed = false;
                    Exception stopException = null;
                    try {
                        AbstractServiceOperation.this.performStopOperation();
                    } catch (Exception e) {
                        stopFailed = true;
                        stopException = e;
                    }
                    synchronized (AbstractServiceOperation.this) {
                        if (!stopFailed) {
                            // On failure mStarted stays true, so a later stopOperation attempts
                            // the stop again.
                            mStarted = false;
                        } else {
                            mStopFailed = stopFailed;
                            mStopException = stopException;
                        }
                        mStopping = false;
                        AbstractServiceOperation.this.notifyAll();
                    }
                }
            })).start();
        }
    }
    
    public abstract void performStopOperation() throws Exception;
    
    /**
     * Example: if a start fails with exception E, this call throws E; every later call throws E
     * immediately, without retrying, until a separate startOperation resets the failure.
     */
    public final synchronized void checkOperation() throws Exception {
        if (mStartFailed && (mStartException != null)){
            // When the previous operation fails, it throws the exception again
            throw mStartException;
        } else {
            // When the operation is already started, this does nothing, mStarting is false, and
            // the method returns without waiting.
            startOperation();
            if (mStarting) {
                // If it is starting, wait until it starts
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
            if (mStartFailed && (mStartException != null)) {
                throw mStartException;
            }
        }
    }

    public synchronized boolean isOperationStarted() {
        return mStarted;
    }

}
