package com.tibco.sdk.events.rv;

import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvException;

/**
 * Subscriber that listens through an RV CM queue transport.
 *
 */
public class CmQueueSubscriber extends RvExplicitConfirmSubscriber{

	public CmQueueSubscriber(MSubscriberEventSource subscriberImpl, MRvSession commModule, MRvEndpointSpec endpointConfig, boolean explicitConfirm ){
		super(subscriberImpl, commModule, endpointConfig, explicitConfirm);
	  }

	/**
	 * Create a RV CM Listener based on the subject and CM queue
	 * @throws TibrvException 
	 */
	@Override
	protected void createListener() throws TibrvException {
	    // The session transport must be a CM queue transport, or the cast fails.
	    cmListener = new TibrvCmListener(session.getTibrvQueue(), this, (TibrvCmQueueTransport) session.getTransport().getTransport(),
	      endpointSpec.destinationName, null);
	    // Explicit confirm is switched on here when the flag is false, which is the reverse of the
	    // flag's value.
	    if (!explicitConfirm){
	      cmListener.setExplicitConfirm();
	    }
	}
}
