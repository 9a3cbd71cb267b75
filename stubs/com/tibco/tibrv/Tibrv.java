// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Opens and closes the bus machinery; holds the default queue and the in-process transport. */
public final class Tibrv {
    private static int opens;
    private static TibrvQueue defaultQueue;
    private static TibrvTransport processTransport;

    private Tibrv() {
    }

    public static synchronized void open() throws TibrvException {
        opens++;
        if (defaultQueue == null || !defaultQueue.isValid()) {
            defaultQueue = new TibrvQueue();
            processTransport = new ProcessTransport();
        }
    }

    public static synchronized void close() throws TibrvException {
        if (opens > 0 && --opens == 0) {
            defaultQueue.destroy();
            processTransport.destroy();
        }
    }

    public static synchronized boolean isValid() {
        return opens > 0;
    }

    public static synchronized TibrvQueue defaultQueue() {
        if (defaultQueue == null) {
            try {
                open();
                opens--;
            } catch (TibrvException e) {
                throw new IllegalStateException(e);
            }
        }
        return defaultQueue;
    }

    public static synchronized TibrvTransport processTransport() {
        defaultQueue();
        return processTransport;
    }

    /** Delivers only inside this process. */
    private static final class ProcessTransport extends TibrvTransport {
        @Override
        void publish(String subject, String reply, String cmSender, long cmSeq, byte[] body) {
            deliver("", subject, reply, cmSender, cmSeq, body);
        }
    }
}
