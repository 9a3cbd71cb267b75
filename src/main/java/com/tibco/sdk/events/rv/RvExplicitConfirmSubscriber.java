/*
 * Subscriber variant that listens through a certified-delivery listener and creates CmDataEvent
 * objects, so each event confirms itself through confirmEvent. The explicitConfirm flag, when
 * false, puts the listener into explicit-confirm mode, either at creation or at once if the
 * listener already exists. Deactivate, suspend and destroyListener all tear down the listener and
 * the timer, differing only in the flag passed to destroy.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

public class RvExplicitConfirmSubscriber extends RvSubscriber {					
	protected TibrvCmListener cmListener;
	protected boolean explicitConfirm = true;

	public RvExplicitConfirmSubscriber(MSubscriberEventSource subscriber, 
									   MRvSession session, 
									   MRvEndpointSpec endpointSpec,
									   boolean confirm) {
		super(subscriber, session, endpointSpec);
		explicitConfirm = confirm;
	}

	@Override
	public void enableExplicitConfirm() throws MException {
		// Stored before touching the listener so that a listener created later by createListener
		// also gets explicit-confirm mode.
		explicitConfirm = false;
		try {
			if (cmListener != null)
				cmListener.setExplicitConfirm();
		} catch (TibrvException tve) {
			throw new MNestedException("AESDKJ-0407", tve);
		}
	}
	
	@Override
	public void confirmEvent(MDataEvent event) 
			throws MException {
		event.confirm();
	}

	@Override
	public void deactivate() throws MException {
		resetListener(true);		
	}
	
	@Override
	public void suspend() throws MException {
		resetListener(false);
	}
		
	@Override
	protected void createListener() 
			throws TibrvException {
		// The session's transport must wrap a TibrvCmTransport, otherwise this cast fails while
		// creating the listener.
		cmListener = new TibrvCmListener(session.getTibrvQueue(), 
							this, 
							(TibrvCmTransport)session.getTransport().getTransport(), 
							endpointSpec.destinationName,
							null);
		if (!explicitConfirm) {
			cmListener.setExplicitConfirm();
		}			
	}

	@Override
	protected MDataEvent createDataEvent(
			Object listener, 
			TibrvMsg msg, 
			MTree tree, 
			MPublisher replyer, 
			MGUID guid) {
		return new CmDataEvent(msg, listener, subscriber, tree, replyer, guid);					
	}
	
	@Override
	protected synchronized void destroyListener()
			throws MException {		
		resetListener(false);
	}

	protected synchronized void resetListener(boolean force)
			throws MException {
		if (cmListener != null) {
			// Deactivate passes true and suspend passes false; for a certified listener this flag
			// chooses whether its delivery agreements are cancelled.
			cmListener.destroy(force);
			cmListener = null;
		}
		cancelTimer();
	}
}
