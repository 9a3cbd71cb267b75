// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Subscription of a callback to a subject pattern on a transport; messages arrive on a queue. */
public class TibrvListener {
    final TibrvQueue queue;
    final TibrvMsgCallback callback;
    final TibrvTransport transport;
    final String subject;
    volatile boolean valid = true;
    private final TibrvTransport.Sub sub;

    /**
     * closure is dropped here, while the library keeps it for getClosure, which this stub does not
     * have.
     */
    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport,
            String subject, Object closure) throws TibrvException {
        if (queue == null || !queue.isValid() || callback == null || transport == null) {
            throw new TibrvException("invalid listener arguments", TibrvException.INVALID_ARG);
        }
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.sub = transport.subscribe(subject, null, this, null);
    }

    void post(TibrvMsg msg) {
        queue.post(() -> {
            if (valid) {
                callback.onMsg(this, msg);
            }
        });
    }

    public String getSubject() {
        return subject;
    }

    public TibrvTransport getTransport() {
        return transport;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        transport.unsubscribe(sub);
    }
}
