/*
 * At construction, checks the subscriber name, the timeout and the session, then builds one RV
 * subscriber delegate whose class is chosen by the spec's delivery mode. Confirmation,
 * explicit-confirm, validation and listener calls are then forwarded to that delegate by casting
 * it to RvSubscriber. Delivery mode and timeout are read from the spec held by the base endpoint,
 * and setDestinationName2 writes into that same spec. The protected constructor stores only the
 * session and builds no delegate.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.events.EventEndpoint;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;

/**
 * Subscriber endpoint that builds an RV subscriber delegate chosen by the delivery mode.
 */
public class RvDelegatingSubscriber extends EventEndpoint{

	MRvSession session;
	
	/**
	 * The session is cast to MRvSession and the config to MRvEndpointSpec before initialize runs,
	 * so other session or spec types fail with a ClassCastException ahead of any input check.
	 */
	public RvDelegatingSubscriber(MSubscriber subscriber, MSession session, MEndpointSpec config, boolean explicitConfirm) throws MException {
	    super(config);
		initialize(subscriber,
                       (MRvSession) session,
                       (MRvEndpointSpec) config,
                       explicitConfirm);
		// The closed field is set from the explicit-confirm flag.
		closed = explicitConfirm;
	}
	
	/**
	 * Leaves the delegate unset, so methods that cast the delegate must not be called on an
	 * instance built this way.
	 */
	protected RvDelegatingSubscriber(MRvSession session, MEndpointSpec spec) throws MException {
		super(spec);
		this.session = session;
	}

	@Override
	public void connect() throws MException {
		((RvSubscriber)delegate).enableExplicitConfirm();
	}

	public void confirm(MDataEvent event) throws MException {
		((RvSubscriber)delegate).confirmEvent(event);
	}
	
	public int getDeliveryMode2() {
		// Reads the same spec delivery mode that initialize switched on to choose the delegate.
		return spec.deliveryMode;
	}

	@Override
	public long getTimeout() {
        // On the public constructor path this value has already been checked to be -1 or greater.
        return spec.timeout;
	}

	public void setExplicitConfirm(boolean flag) {
		((RvSubscriber)delegate).setValidating(flag);
	}

	public boolean isExplicitConfirm() {
		// Reports the delegate's validating flag, which is the flag setExplicitConfirm sets and
		// message format 1 clears at construction.
		return ((RvSubscriber)delegate).isValidating();
	}
	
	public int getQueueDepth() {
		// Always 0; no queue depth is tracked here.
		return 0;
	}
	
	@Override
	public MSession getSession() {
		return session;
	}

	public void setDestinationName2(String name) {
		// Writes into the spec held by the base endpoint; the delegate is not called.
		spec.destinationName = name;
	}
	
	/*
	 *	Private methods
	 */
	private void initialize(MSubscriber subscriber,
                            MRvSession session,
                            MRvEndpointSpec config,
                            boolean explicitConfirm)
    	throws MException
	{
	    // The subscriber name must be non-blank, and the timeout must be -1 or greater.
	    if ((subscriber.getName() == null) || (subscriber.getName().trim().length() == 0)){
	      throw new MInvalidInputException("AESDKJ-0409",
	                                       "component name");
	    }
	    // Worked bounds: -1 and 0 pass, while -2 throws with the argument text "-2(timeout)",
	    // because the leading plus joins the number to the suffix.
	    if (spec.timeout < -1)
	    {
	      throw new MInvalidInputException(
	        "AESDKJ-0425",
	        + spec.timeout
	        + "(timeout)");
	    }

	    // The session is checked before any delegate is built.
	    if (session == null){
	      throw new
	        MInvalidInputException("AESDKJ-0451",
	                               subscriber.getName(),
	                               "MSubscriber");
	    }
	    // Modes 1 to 4 each build a different subscriber; every other mode throws.
	    switch (spec.deliveryMode)
	    {
	      case 1:
	        {
	          delegate = new RvSubscriber(subscriber, session, config);
	          break;
	        }

	      case 2:
	        {
	          delegate = new RvExplicitConfirmSubscriber(subscriber, session, config, explicitConfirm);
	          break;
	        }

	      case MRvEndpointSpec.DELIVERY_DIST_Q:		// CM queue delivery
	        {
	          delegate = new CmQueueSubscriber(subscriber, session, config, explicitConfirm);
	          break;
	        }

	      case 4:
	        {
	          delegate = new DirectSubscriber(subscriber, session, config);
	          break;
	        }

	      // Any mode not matched above throws with the mode number as text, so no delegate is kept
	      // and the session field below is never assigned.
	      default:
	        {
	          throw new MInvalidInputException(
	            "AESDKJ-0431",
	            Integer.toString(spec.deliveryMode),
	            "MSubscriber");
	        }
	    }

	    this.session = session;
	    // Message format 1 turns validation off on the new delegate.
	    if (config.messageFormat == 1){
	    	((RvSubscriber)delegate).setValidating(false);
	    }
	}

	/**
	 * @param l the listener to add to the underlying subscriber
	 */
	public void setListener(MEventListener l) {
		((RvSubscriber)delegate).addEventListener(l);
	}
}
