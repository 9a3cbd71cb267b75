// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/**
 * Listener on a certified transport: confirms each message to its sender after the callback
 * returns, or on {@link #confirmMsg} once explicit confirmation is set.
 */
public class TibrvCmListener extends TibrvListener {
    private volatile boolean explicitConfirm;

    public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport,
            String subject, Object closure) throws TibrvException {
        super(queue, callback, transport, subject, closure);
    }

    @Override
    void post(TibrvMsg msg) {
        queue.post(() -> {
            if (valid) {
                callback.onMsg(this, msg);
                if (!explicitConfirm) {
                    try {
                        getTransport().confirm(msg);
                    } catch (TibrvException e) {
                        // the sender learns nothing; its ledger keeps the message unconfirmed
                    }
                }
            }
        });
    }

    public void setExplicitConfirm() throws TibrvException {
        explicitConfirm = true;
    }

    public void confirmMsg(TibrvMsg msg) throws TibrvException {
        getTransport().confirm(msg);
    }

    @Override
    public TibrvCmTransport getTransport() {
        return (TibrvCmTransport) transport;
    }

    /**
     * cancelAgreements is ignored here; in the real library true also cancels this listener's
     * certified delivery agreements.
     */
    public void destroy(boolean cancelAgreements) {
        destroy();
    }
}
