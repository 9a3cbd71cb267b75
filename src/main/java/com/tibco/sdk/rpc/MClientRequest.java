package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MOperationParameterDescription;

import java.util.Enumeration;

/**
 * This represents a request to a server. The user then invokes
 * invoke/asyncInvoke to actually send the invocation msg
 * to the server.
 */
public class MClientRequest extends MOperation {

	public MClientRequest(MApp theApp,
			String operationClassName,
			String operationName,
			String rpcClientName) throws MException {
		// The client must be resolved before createInvoker, which reads
		// client.getCommunicationId().
		super(theApp, operationClassName, operationName);

		/* look up the rpc client */
		client = (MRpcClient) theApp.getComponentRegistry().getComponent(rpcClientName);
		// A component registered under this name that is not an MRpcClient fails at the cast with
		// ClassCastException, not with this MException.
		if (null == client) {
			throw new MException("AESDKJ-0418", rpcClientName, "MRpcClient");
		}

		/* create the rpc invoker */
		invoker = createInvoker();

		/* create an operation instance */
		m_operationDescription.getParametersClassDescription();

		m_operationInstance = m_app.getClassRegistry().getDataFactory().newInstance(
				m_operationDescription.getRequestClassName());
	}
	
	
	/*
	 * Sends the request without waiting for a reply.
	 */
	 public synchronized void onewayInvoke( )
		  throws MException, MOperationBusyException, MTimeoutException, MInvalidInputException {
		// Tracking info is attached before sending so the instance that goes out carries it. The
		// same applies to every invoke method below.
		attachTrackingInfo();
		invoker.invoke(this); 
	 }
		

	/*
	 * Invoke this operation and wait for a response for up to the given number
	 * of milliseconds.
	 */
	public synchronized void syncInvoke(int timeout)
			throws MException,
			MOperationBusyException,
			MInvalidInputException {
		attachTrackingInfo();
		invoker.invokeWithTimeout(this, timeout);
	}

	public synchronized void syncInvoke()
			throws MException,
			MOperationBusyException,
			MInvalidInputException {
		attachTrackingInfo();
		// With no timeout given, the client's endpoint timeout is used.
		invoker.invokeWithTimeout(this, client.getTimeout());
	}

	/*
	 * Invokes this operation and expects a response within the specified number of milli seconds
	 * by a callback to onReply.
	 */
	public synchronized void asyncInvoke(
			MOperationReplyListener listener,
			long timeout)
			throws MException,
			MOperationBusyException,
			MInvalidInputException {
		this.attachTrackingInfo();
		invoker.invokeAsync(this, listener, timeout);
	}

	/*
	 * Invokes this operation and expects a response by a callback to onReply.
	 * This will use the default timeout from the client object.
	 */
	public synchronized void asyncInvoke(MOperationReplyListener listener)
			throws MException, MOperationBusyException, MInvalidInputException {
		asyncInvoke(listener, this.client.getTimeout());
	}

	public synchronized MClientReply getReply() throws MException,
			MTimeoutException {
		// A stored exception is thrown again on every call, because nothing here clears it.
		if (exception != null) {
			throw exception;
		}
		return invoker.getClientReply();
	}
	
	@Override
	protected boolean validateParameter(String paramName) throws MException {
		MOperationParameterDescription param = m_operationDescription
				.getParameter(paramName);
		// Unknown names and output parameters are rejected. MOperationImpl skips
		// DIRECTION_OUT parameters as outputs, so set, isNullData and setNullData on a request
		// accept only request-side parameters.
		if (param == null ||
				param.getDirection()==MOperationParameterDescription.DIRECTION_OUT) {
			throw new MInvalidInputException("AESDKJ-0473", paramName);
		}
		return true;
	}

	// internal methods
	void setException(MException exc) {
		exception = exc;
	}

	RpcOperationBase createInvoker() throws MException {
		/* Use a local implementation when one is registered under the client's communication id */
		MOperationImpl impl = m_operationDescription
				.getOperationImpl(client.getCommunicationId());
		// When the client's destination has a local implementation registered, the request is
		// handled in-process by ServerOperation instead of going out through ClientOperation.
		if (impl != null) {
			return new ServerOperation(m_app, impl);
		} else {
			return new ClientOperation(m_app, m_operationDescription, client);
		}
	}

	private void attachTrackingInfo() {
		// Existing tracking info is reused, so repeated invocations of one request keep the same
		// tracking value.
		if (m_trackingInfo == null) {
			m_trackingInfo = new MTrackingInfo();
		}
		m_operationInstance.setTrackingInfo(m_trackingInfo);
	}

	void setReply(MClientReply reply) {
		this.reply = reply;
	}

	@Override
	MInstance getOperationInstance() {
		return m_operationInstance;
	}


	@Override
	public Enumeration getKeys() {
		// Passes 0 where MOperation passes 2; get() below uses the same filter, so keys and values
		// line up.
		return new ParameterEnumeration(m_operationInstance.getAttributes(), m_operationDescription, 0, true);
	}
	
	@Override
	public Enumeration get() {
		return new ParameterEnumeration(m_operationInstance.getAttributes(), m_operationDescription, 0, false);
	}

	protected MRpcClient client;
	protected MClientReply reply;
	protected MException exception;
	protected boolean completed;

	private RpcOperationBase invoker;


}
