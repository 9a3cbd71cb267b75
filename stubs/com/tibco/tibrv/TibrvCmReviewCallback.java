// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Receives the ledger entries of a certified transport; returning false stops the review. */
public interface TibrvCmReviewCallback {
    boolean onLedgerMsg(TibrvCmTransport transport, String subject, TibrvMsg msg, Object closure);
}
