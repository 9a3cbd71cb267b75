package com.tibco.security.communication;

import com.tibco.tibrv.TibrvMsg;

/**
 * Provides for communicating with a <i>responder</i>.
 *
 * @see RequestReplyCallback
 * @see RequestReplySession
 */
public interface Requestor {

    //--------------------------------------------------------------------------
    // interface methods
    //--------------------------------------------------------------------------

    /**
     * Handles a reply message.
     * @param reply_message the reply message.
     * @return status.
     */
    public /*abstract*/ int onData(TibrvMsg reply_message);

}
