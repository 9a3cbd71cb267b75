package com.tibco.sdk.rpc;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.jms.JmsRpcServerEndpoint;
import com.tibco.sdk.amx.PerfMonRpcServer;
import com.tibco.sdk.rpc.delivery.DeliveryModeSubscriber;

/**
 * <code>MRpcServer</code> is the object corresponding to the server side
 * of a Remote Procedure Call (RPC) operation.
 * <p>
 * As such, it can be thought of as a service access point to objects that know how to process
 * requests for services.  i.e. The component (server side) that implements the 
 * <code>MRpcServer</code> service has the operation implementations (defined using the 
 * meta data facilities).
 */
public class MRpcServer extends MSubscriberEventSource {
	public MRpcServer (MComponentRegistry registry, String componentName, MEndpointSpec endpointSpec, String serverClass) throws MException {
		super(registry, componentName, endpointSpec, false);
		className = serverClass;
	}
	
	/**
	 * Returns the class name associated with this server.
	 */
	public String getClassName() {
		return className;
	}
	
	MEventListener getListener() {
		return listener;
	}
	
	
	public String getDestinationName() {
		return m_endpointSpec.destinationName;
	}
	
	
	void registerListener(MEventListener theListener) {
		addListener(theListener);
		// The listener is remembered after being added, so MOperationImpl.init can see one exists
		// and skip registering another.
		this.listener = theListener;
	}


	boolean isConsumerReady() {
	    return !m_consumer.isClosed();
	}
	
	int getTransportType()  {
		return m_endpointSpec.getTransportType();
	}

	//	delivery modes 1 and 2 are always allowed, mode 3 only with transport type 0
	@Override
	protected void init(MComponentRegistry componentRegistry, MEndpointSpec endpointSpec, boolean isDurable, boolean replyToMode) throws MException {
		super.init(componentRegistry, endpointSpec, isDurable, replyToMode);

		int mode = endpointSpec.deliveryMode;
		if (mode == 1
		         || mode == 2
		         || (endpointSpec.getTransportType() == 0
		        		 && endpointSpec.deliveryMode == 3)) {
			session = (MSession) componentRegistry.getComponent(endpointSpec.sessionName);
			// The consumer type follows the transport type: 0 gives DeliveryModeSubscriber, 10
			// gives PerfMonRpcServer, and any other value gives JmsRpcServerEndpoint. This
			// parallels the message-format choice in MOperationImpl.init.
			if (m_endpointSpec.getTransportType() == 0) {
			    this.m_consumer = new DeliveryModeSubscriber (this,  session, m_endpointSpec);
			} else if (m_endpointSpec.getTransportType() == 10) { 
				this.m_consumer = new PerfMonRpcServer(this, session, m_endpointSpec);
			} else {
			    m_consumer = new JmsRpcServerEndpoint (this, session, m_endpointSpec);
			}
		} else {
			// Any delivery mode outside the allowed set fails here, after the base initialisation
			// has already run.
			throw new MException("AESDKJ-0431", Integer.toString(m_endpointSpec.deliveryMode),
					     "MSubscriber");
		}
	}


	public String getConsumerId() {
	    return m_consumer.getDestinationName();
	}

    private MEventListener listener;
	private MSession session;
	private String className;
}
