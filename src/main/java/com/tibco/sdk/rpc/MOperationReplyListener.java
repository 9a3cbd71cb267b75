/*
 * Callback passed to MClientRequest.asyncInvoke; onReply receives that request.
 */
package com.tibco.sdk.rpc;

public interface MOperationReplyListener {
	void onReply(MClientRequest clientRequest);
}
