// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Receives the messages of a listener, in the thread dispatching its queue. */
public interface TibrvMsgCallback {
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
