/*
 * Callback that MServerReply.reply() uses to deliver a finished reply.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MException;

public interface ServerReplyHandler {

	public void handleReply( MServerReply reply ) throws MException;

}
