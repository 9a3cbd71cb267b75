package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MOperationDescription;

/**
 * <code>MClientReply</code> represents the reply operation for RPC clients.
 * It can be obtained by calling <code>getReply</code> on the request
 * (MClientRequest.getReply).
 */
public class MClientReply extends OperationBase implements MOperationConstants {

	/**
	 * Accepts any name and does nothing.
	 */
	public void set(String paramName) throws MException {
	}

	/**
	 * Indicates whether this reply contains an exception.
	 */
	public boolean hasException() {
		// A missing flag and a failed read both report false, so this method never throws.
		Boolean hasException = null;
		try {
			hasException = (Boolean) get(OPERATION_HASEXCEPTION_TAG);
			if (hasException == null)
				return false;

			return hasException.booleanValue();
		} catch (MException e) {
			return false;
		}
	}

	/**
	 * Return name of any exception that may be associated with this reply.
	 */
	public String getExceptionName() {
		// A failed read returns null, the same as when no exception name is set.
		try {
			return (String) get(OPERATION_EXCEPTIONNAME_TAG);
		} catch (MException e) {
			return null;
		}
	}

	/**
	 * Return the data associated with any exception that this reply holds.
	 */
	public Object getExceptionData() {
		try {
			return get(OPERATION_EXCEPTIONDATA_TAG);
		} catch (MException e) {
			return null;
		}
	}

	/**
	 * Return the return value associated with this reply.
	 */
	@Override
	public Object getReturnValue() {
		try {
			return get(OPERATION_RETURNVALUE_TAG);
		} catch (MException e) {
			return null;
		}
	}

	/**
	 * Initializes this <code>MClientReply</code> instance within <code>app</code>,
	 * using the specified <code>classDescription</code> and
	 * <code>operationDescription</code>.
	 */
	MClientReply(MApp app, MClassDescription classDescription,
			MOperationDescription operationDescription) throws MException {
		super(app, classDescription, operationDescription);
		// The return value is discarded; only the call itself is needed before the reply instance
		// is built.
		m_operationDescription.getResultAndExceptionClassDescription();

		// The reply instance is typed by the operation's reply class name, not its request class
		// name.
		m_operationInstance = m_app.getClassRegistry().getDataFactory().newInstance(
				m_operationDescription.getReplyClassName());
	}

	/**
	 * super resolves the descriptions by name. They are then replaced with the server reply's own
	 * references, so both replies share one operation instance and one tracking info object.
	 */
	MClientReply(MServerReply serverReply) throws MException {
		super(serverReply.m_app, serverReply.m_operationClassName,
				serverReply.m_operationName);
		m_operationDescription = serverReply.m_operationDescription;
		m_classDescription = serverReply.m_classDescription;
		m_operationInstance = serverReply.m_operationInstance;
		m_trackingInfo = serverReply.m_trackingInfo;
	}

	void setReplyHolder(ServerReplyHandler replyHolder) throws MException {
		this.replyHolder = replyHolder;
	}

	void setOperationInstance(MInstance replyInstance) {
		m_operationInstance = replyInstance;
	}

	private ServerReplyHandler replyHolder;
}// Class MClientReply
