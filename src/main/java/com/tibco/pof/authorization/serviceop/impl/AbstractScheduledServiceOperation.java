/*
 * Runs an operation on a scheduler. Start calls initOperation and registers a wrapper around the
 * subclass's event handler; stop unregisters the wrapper and calls destroyOperation. While the
 * operation is not started, the wrapper turns each scheduler firing into a start attempt. Once the
 * operation is started, the wrapper forwards firings to the subclass handler. When the fail flag
 * is set, a failed initOperation is therefore retried on every firing.
 */
package com.tibco.pof.authorization.serviceop.impl;

import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;

public abstract class AbstractScheduledServiceOperation extends
        AbstractServiceOperation {
    
    protected boolean mToScheduleWhenInitOperationFails = false;
    
    protected EventHandler mWrappedEventHandler;
    
    public AbstractScheduledServiceOperation() {
        this(false);
    }
    
    public AbstractScheduledServiceOperation(boolean toScheduleWhenInitOperationFails) {
        mToScheduleWhenInitOperationFails = toScheduleWhenInitOperationFails;
    }
    
    @Override
    public void performStartOperation() throws Exception {
        Exception initException = null;
        try {
            initOperation();
        } catch (Exception e) {
            initException = e;
        }
        // Registers on success, or on failure when the flag is set; for example, with the flag
        // false a failing initOperation leaves nothing registered, so the scheduler never retries
        // it.
        if ((initException == null) || isScheduledWhenInitOperationFails()) {
            if (mWrappedEventHandler == null) {
                // The wrapper is built once and reused by later starts until performStopOperation
                // clears it.
                mWrappedEventHandler = new WrappedEventHandler(getScheduleEventHandler());
            }
            getScheduler().register(mWrappedEventHandler);
        }
        if (initException != null) {
            // Rethrown after registering, so the start is recorded as failed while the registered
            // wrapper keeps retrying it on each firing.
            throw initException;
        }
    }

    @Override
    public void performStopOperation() throws Exception {
        getScheduler().unregister(mWrappedEventHandler);
        // Cleared so that the next start wraps a fresh handler from getScheduleEventHandler.
        mWrappedEventHandler = null;
        destroyOperation();
    }
    
    public boolean isScheduledWhenInitOperationFails() {
        return mToScheduleWhenInitOperationFails;
    }
    
    public void scheduleWhenInitOperationFailes(boolean toSchedule) {
        mToScheduleWhenInitOperationFails = toSchedule;
    }
    
    public abstract void initOperation() throws Exception;
    public abstract void destroyOperation() throws Exception;
    
    public abstract Scheduler getScheduler();
    public abstract EventHandler getScheduleEventHandler(); 
    
    protected class WrappedEventHandler implements EventHandler {
        
        EventHandler mOrigEventHandler;
        
        public WrappedEventHandler(EventHandler eventHandler) {
            mOrigEventHandler = eventHandler;
        }
        
        public void onFire(Scheduler scheduler) {
            // A firing during a start that is still running calls startOperation, which does
            // nothing while mStarting is set.
            if (!isOperationStarted()) {
                startOperation();
            } else {
                mOrigEventHandler.onFire(scheduler);
            }
        }

        public long getNextTime(long currentTime) {
            // Timing comes unchanged from the subclass handler; the wrapper only changes what a
            // firing does.
            return mOrigEventHandler.getNextTime(currentTime);
        }
    }
}
