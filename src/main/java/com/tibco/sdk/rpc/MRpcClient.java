package com.tibco.sdk.rpc;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MEventSource;
import com.tibco.sdk.events.MSession;

/**
 * <code>MRpcClient</code> is the object corresponding to the client side of a
 * Remote Procedure Call (RPC) operation.
 * <p>
 * As such, it can be thought of as a proxy or service access point to an object
 * that knows how to process requests for services. i.e. The component
 * (server side) that implements the <code>MRpcClient</code> service has the
 * operation implementations (defined using the meta data facilities).
 */
public class MRpcClient extends MEventSource {

	public MRpcClient(MComponentRegistry componentRegistry,
			String publisherName, MEndpointSpec endpointSpec, String clientClassName) throws MException {
		super(componentRegistry, publisherName);
		
		// The session is looked up by name. A component of another type registered under that name
		// fails at the cast with ClassCastException.
		m_session = (MSession) componentRegistry.getComponent(endpointSpec.sessionName);
		if (m_session == null) {
			throw new MException("AESDKJ-0418", "MSession(" + endpointSpec.sessionName + ')', "RPC Client");
		}
		// An empty destination name is rejected the same as null.
		if (endpointSpec.destinationName == null || endpointSpec.destinationName.length() == 0)
			throw new MException("AESDKJ-0409", "destination name");

		int mode = endpointSpec.deliveryMode;
		// Only delivery modes 1 and 2 are accepted here. MRpcServer also accepts mode 3, with
		// transport type 0.
		if (mode != 1
				&& mode != 2) {
			throw new MInvalidInputException("AESDKJ-0425",
					mode + "(Rpc Client delivery mode)");
		}

		/* keep a private copy of the endpoint spec */
		m_endpointSpec = (MEndpointSpec) endpointSpec.clone();

		// The publisher is built on the cloned spec, not on the caller's object.
		m_impl = new RpcPublisher(componentRegistry, publisherName,
				m_session, m_endpointSpec);

		m_className = clientClassName;
	}

	//	sends out a one-way request
	public void onewayInvoke(MTree msg) throws MException {
		m_impl.send(msg);
	}

	//	sends out a synchronous request
	public MTree syncInvoke(MTree msg, long timeout)
			throws MException,
			MInvalidInputException {
		return m_impl.request(msg, timeout);
	}


	//	sends out an asynchronous request
	public void asyncInvoke(MTree msg, MEventListener listener, long timeout)
			throws MException {
		m_impl.requestAsync(this, msg, listener, timeout);
	}
	
	public void preRegisterListener(String listenerName) throws MException {
		m_impl.preRegisterListener(listenerName);
	}

	public void unRegisterListener(String listenerName) throws MException {
		m_impl.unRegisterListener(listenerName);
	}
	
	//returns the class name given to this client at construction
	public String getClassName() {
		return m_className; 
	}


	/**
	 * Read from the clone made at construction. MClientRequest uses it when no timeout is given.
	 */
	public long getTimeout() {
		return m_endpointSpec.timeout;
	}

	public long getNumMessagesRequested() {
		return m_impl.getNumMessagesPublished();
	}

	// returns the communication ID (the destination name) used to
	// look up local operation implementations
	String getCommunicationId() {
		// This value is the key MClientRequest.createInvoker uses to find a local MOperationImpl;
		// it must match the destination an MRpcServer registered under.
		return m_impl.endpointSpec.destinationName;
	}

	public String getDestinationName() {
		return m_impl.endpointSpec.destinationName;
	}

	public int getDeliveryMode() {
		return m_endpointSpec.deliveryMode;
	}

	public MSession getSession() {
		return m_session;
	}

	public void incrementNumReplies() {
		m_impl.incrementReceived();
	}
	
	public int getTransportType()  {
		return m_endpointSpec.getTransportType();
	}
	/**
	 * Adds a transport plugin name to this client's publisher.
	 * @param tplugin the plugin name
	 */
	public void addTPluginName(String tplugin)	{
		m_impl.addPluginName(tplugin);
	}

	protected MSession m_session;
	protected RpcPublisher m_impl;
	protected MEndpointSpec m_endpointSpec;
	protected String m_className;
}
