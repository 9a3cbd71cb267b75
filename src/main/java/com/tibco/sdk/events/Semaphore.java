package com.tibco.sdk.events;

/**
 * Simple semaphore for use when handling non-threaded events and requests that
 * may time out.  To prevent potential dead locks, you should put at min/max 
 * wait periods when attempting to lock/unlock the semaphore.
 */

public class Semaphore {
    private boolean busy = false;
    private static final int POLL_INTERVAL_MS = 10;
    public static final int WAIT_FOREVER = -1;
    
    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }
    
    public synchronized boolean isBusy() {
        return busy;
    }
    
    
    /**
     * Waits for, or returns immediately, depending on value passed into
     * parameter <code>waitTimeMs</code>.
     * @param waitTimeMs amount of time, in milliseconds, to wait for this
     * semaphore to return to non-busy state.  Use -1 to denote wait forever.
     * @return true if still busy after waiting for the period specified in
     * <code>waitTimeMs</code>.
     */
    public boolean waitAround(int waitTimeMs) {
        // A negative wait polls every 10 ms until not busy and always returns false.
        int timeToWait = waitTimeMs;
        if (timeToWait < 0) {
            while (isBusy()) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (Exception ignore) {
                }
            }
            return false;
        }
        while (timeToWait > 0) {
            if (! isBusy())
                return false;
            // The last sleep is shortened, so a wait of 25 ms sleeps 10, 10 and then 5.
            int sleepTime = (timeToWait < POLL_INTERVAL_MS) ? timeToWait : POLL_INTERVAL_MS;            try {
                Thread.sleep(sleepTime);
            } catch (Exception ignore) {
            }
            // The full poll interval is subtracted even when the sleep was shorter, which ends the
            // loop.
            timeToWait -= POLL_INTERVAL_MS;
        }
        // A wait of 0 skips the loop and just reports the current state.
        return isBusy();
    }
}
