/*
 * Receives Rendezvous messages for one subscriber endpoint and turns each into events for the
 * registered listeners. activate creates the listener, using a fresh inbox if no destination is
 * set, and an optional one-shot timer. A message arriving first marks the subscriber busy and
 * cancels the timer; otherwise the timer fires a timeout event and tears the listener down. Each
 * message becomes an advisory when its subject is internal, a data event with a replyer publisher,
 * or an exception event carrying the error, and subclasses override createListener and
 * createDataEvent.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MAdvisoryEvent;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MExceptionEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.MTimeoutEvent;
import com.tibco.sdk.events.SubscriberDelegate;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.marshalling.MMarshaller;
import com.tibco.sdk.tools.MGUID;
import com.tibco.sdk.tools.MTrace;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

import java.util.Enumeration;

public class RvSubscriber 
		extends SubscriberDelegate 
		implements TibrvMsgCallback, 
				   TibrvTimerCallback {
	protected TibrvListener listener;
	protected TibrvTimer timer;
	protected boolean validating = true;
    protected MRvSession session;
	protected MMarshaller marshaller;
	/**
	 * Guarded by lock; set once a message arrives so a pending timeout is ignored.
	 */
	protected boolean busy = false;
	protected MRvEndpointSpec endpointSpec;
	private Object lock = new Object();
	protected int perfId = StatsTracker.INVALID_ID;
	protected MComponentRegistry registry;

	public RvSubscriber(
			MSubscriberEventSource subscriber, 
			MRvSession session,			
			MRvEndpointSpec spec) {
		super(subscriber);
		this.endpointSpec = spec;
		this.session = session;
		this.registry = subscriber.getRegistry();
		if (registry.getPerfMon() != null) {
	        this.perfId = registry.getPerfMon().getId(subscriber.getName());
		}
	}

	@Override
	public void activate() 
			throws MException {
		try {
			MRvSession session = this.session;
			// An error recorded earlier by the session aborts activation before any listener is
			// made.
			MException e = session.getDeferredException();
			if (e != null) throw e;

			if (endpointSpec.destinationName == null ||
					endpointSpec.destinationName.length() == 0) {
				TibrvTransport transport = session.getTibrvTransport();
				// The inbox name is written back into the endpoint spec, so later readers of
				// destinationName see it.
				endpointSpec.destinationName = transport.createInbox();
			}
		    createListener();
			// No timer when timeout is zero or negative, so the subscription waits without limit.
			if (endpointSpec.timeout > 0L) {
				timer = new TibrvTimer(this.session.getTibrvQueue(), this,
									   SdkUtil.toSeconds(endpointSpec.timeout), null);
			}
		} catch (TibrvException tre) {
			throw new MNestedException("AESDKJ-0407", tre); 
		}
	}

	@Override
	public void deactivate() 
			throws MException {	
		destroyListener();
	}

	@Override
	public void suspend() 
			throws MException   {}

	public void enableExplicitConfirm() throws MException {}

	public void setValidating(boolean validation) {
		this.validating = validation;
		// Keeps the expected format in step, 2 when validating and 1 otherwise, which unpackTree
		// compares against.
		endpointSpec.messageFormat = 
			(this.validating ? 2 : 1);
	}

	public boolean isValidating() {
		return this.validating;
	}
	
	public void confirmEvent(MDataEvent event) 
			throws MException {}

	public void onMsg(TibrvListener listener, TibrvMsg message) {
		try {
			processMessage(listener, message);
		} catch (Exception ex) {
			MTrace trace = MTrace.getDefaultTrace();
			trace.stackTrace(ex);
		}
	}
	
	public void onTimer(TibrvTimer timer) {
		try {
			// The timer is destroyed first so it cannot fire again while this callback runs.
			timer.destroy();
			synchronized (lock) {
				// A message already arrived, so the timeout is discarded instead of dispatched.
				if (busy) { 
					cancelTimer();
					return;
				}
			}
			dispatchEvent(new MTimeoutEvent(subscriber));				
			destroyListener();
		} catch (Exception ex) {
			MTrace trace = MTrace.getDefaultTrace();
			trace.stackTrace(ex);
			trace.sdkTrace("Exception caught when receiving timeout event: " + ex.getMessage());
		}
	}

	
	public void addEventListener(MEventListener listener) {
		listeners.addElement(listener);
	}

	protected MDataEvent createDataEvent(
			Object listener, 
			TibrvMsg msg, 
			MTree tree, 
			MPublisher replyer, 
			MGUID guid) {
		return new MRvDataEvent(msg, listener, subscriber, tree, replyer, guid);					
	}

    protected void createListener() 
			throws TibrvException {
		listener = new TibrvListener(session.getTibrvQueue(), 
									 this, 
									 session.getTransport().getActiveTransport(), 
									 endpointSpec.destinationName,
									 null);
	}
	
	protected void processMessage(Object listener, TibrvMsg message)
			throws MException {
		// Mark this connection as "busy" so that any pending
		// timeout event is ignored
		synchronized (lock) {
			busy = true;			
			cancelTimer();
		}
		subscriber.incrementMessagesReceivedCount();
	    recordReceived(registry, perfId, message);		
		String subject = message.getSendSubject();
		if (isInternalSubject(subject)) {
			dispatchAdvisory(subject, message);
			return;
		}

		// One-element array used as an out parameter: unpackTree stores any error in it while
		// still returning the tree.
		MException[] unused = { null };
		MTree tree = unpackTree(message, unused);
		// A null tree means the transformation step rejected the message, so it is dropped without
		// any event.
		if (tree == null) {
            return;
		} else if (unused[0] != null) {
			dispatchException(unused[0], tree, listener, message);
			return;
		} else if (validating && tree.getRepresentationFormat() == 0) {
			// Validating subscribers also reject trees whose representation format is 0, reported
			// as a version error.
			dispatchException( 
				new MException("AESDKJ-0406", "version"),
				tree, 
				listener,
				message);
			return;
		}
		
		MPublisher replyer = null;
		String replySubject = message.getReplySubject();
		if (replySubject != null) {
			// Each request gets its own uniquely named publisher aimed at the reply subject, using
			// this subscriber's session and message format.
			String name = "^Replyer^" + SdkUtil.nextRandomId();
			MRvEndpointSpec replyerRvEndTpoint = new MRvEndpointSpec();
			replyerRvEndTpoint.deliveryMode = 1;
			replyerRvEndTpoint.sessionName = session.getName();
			replyerRvEndTpoint.destinationName = replySubject; 						
			replyerRvEndTpoint.messageFormat = subscriber.getMessageFormat();
			replyer = new MPublisher(subscriber.getRegistry(), name, replyerRvEndTpoint);
			replyer.validateMessage(validating);				
			replyer.remove();
		}
				
		dispatchEvent(createDataEvent(listener, 
										message,
										tree,
										replyer,
										tree.getAssignMsgGUID()));
	}

	protected synchronized void destroyListener()
			throws MException {
		if (listener != null) {
			listener.destroy();
			listener = null;
		}
		cancelTimer();
	}

	protected synchronized void cancelTimer()
			throws MException {
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
	}

	protected boolean isInternalSubject(String subject) {
		// Example: "_SDK.x" and "_rv1" are internal, while "_RV" alone is not, because each prefix
		// needs at least one more character.
		return (subject.length() > 4 && 
					subject.substring(0, 4).equalsIgnoreCase("_SDK"))
					||
			   (subject.length() > 3 && 
					subject.substring(0, 3).equalsIgnoreCase("_RV"));
	}
		
	private void dispatchAdvisory(String subject, TibrvMsg message) {
		MTree tree = new MTree(null, message);
    	// Only on the session named PROCESS_TRANSPORT are SDK advisories rewritten and matched to
    	// a stored RPC advisory by the string in ^RPC^ID^.
    	if (subject.startsWith("_SDK") && subscriber.getSession().getName().equals("PROCESS_TRANSPORT")) {
			// For SDK specific messages remove additional topic information.
			subject = stripSubjectPrefix(subject);
			MTree rpcTree = null;
			Object idValue = tree.getValue("^RPC^ID^");
			if ((idValue != null) && (idValue instanceof String)) {
			    String id = (String)idValue;
			    rpcTree = subscriber.getSession().getApp().getAdvisory().removeRpcAdvisory(id);
			}
		    if (rpcTree != null) {
			    tree = rpcTree;
			}
		}
        Object xml = tree.getValue("^XMLRV^");
        try {
	        // An XML payload replaces the tree with a text-body tree, format 4 for ^XMLRV^ and
	        // otherwise format 3 for ^XMLJMS^; if building it fails, the advisory is dropped.
	        if ((xml != null) && (xml instanceof String)) {
	            tree = new MTree(null, 4);
	            tree.setTextBody((String)xml);
	        } else {
	            xml = tree.getValue("^XMLJMS^");
	            if ((xml != null) && (xml instanceof String)) {
	                tree = new MTree(null, 3);
	                tree.setTextBody((String)xml);
	            }
	        }
		} catch (MException tme) {
			return;			
		}
		dispatchEvent(new MAdvisoryEvent(message, subscriber, subject, tree));
	}

		
	private String stripSubjectPrefix(String subject) {
		// Example: "_SDK.a.b.c.d" becomes "_SDK.c.d"; with fewer dots indexOf returns -1, the
		// substring starts at 0 and that step leaves the subject unchanged.
		final char dot = (char)46;
		// There are three dots that we need to get past.
		subject = subject.substring(subject.indexOf(dot) + 1);
		subject = subject.substring(subject.indexOf(dot) + 1);
		subject = subject.substring(subject.indexOf(dot) + 1);		
		return "_SDK." + subject;
	}

	private void dispatchEvent(MEvent event) {
		// Listeners run in order on the calling thread, and an exception from one skips the rest.
		Enumeration listeners = getListeners();
		while (listeners.hasMoreElements()) {
			((MEventListener)listeners.nextElement()).onEvent(event);
		}
	}

	private void dispatchException(
				MException exception,
				MTree tree,
				Object listener,
				TibrvMsg message) 
			throws MException   {
		// The exception event carries a data event built from the raw message and its listener,
		// so it can be confirmed.
		MDataEvent replyer = createDataEvent(listener, message, null, null, null);
   		MExceptionEvent event = new MExceptionEvent(subscriber, replyer);
		// With no tree, the raw message is wrapped in a single "Data" node so listeners still see
		// the payload.
		if (tree == null) {
			tree = new MTree(null);
			tree.append(new MNode("Data", message));
		}
	   	event.setState(exception, tree);
		dispatchEvent(event);
	}
		
	private MTree unpackTree(TibrvMsg message, MException[] e) 
			throws MException {
		MTree tree = null;
		try {			
			if (marshaller == null) {
				// Created with true, unlike the sender, whose marshaller follows its GUID setting.
				marshaller = new MMarshaller(true);
			}
			tree = marshaller.unpack(message);
			// A format mismatch records an error but keeps the unpacked tree for the exception
			// event.
			if (validating) {
				int msgFormat = tree.getMessageFormat();
				if (endpointSpec.messageFormat != msgFormat) {
					e[0] = new MException("AESDKJ-0406", "data");
				}
			}
		} catch (ClassCastException cce) {
			e[0] = new MException( 
				"AESDKJ-0416", 
				message.getClass().toString(), "TibrvMsg");
		} catch (Exception ex) {
			// create a tree just from the fields of the message
			try {
				// Fallback for messages the marshaller cannot unpack: a tree built directly from
				// the message fields.
				tree = new MTree(message, false);
			} catch (Exception ex2) {
				if (ex2 instanceof MException) {
					e[0] = (MException)ex2; 
				} else if (ex2 instanceof MRuntimeException) {
					e[0] = new MException((MRuntimeException)ex2); 
				} else {
					e[0] = new MNestedException("AESDKJ-0406", ex2, "data");
				}
			}			
			// When validating, any unpack failure is reported as the generic data error, replacing
			// a more specific one from the fallback.
			if (validating) {
				e[0] = new MException("AESDKJ-0406", "data");
			}
		}
		if (!applyTransformation(tree)) {
			return null;
		}
		return tree;
	}
	
    protected static void recordReceived(
								MComponentRegistry registry, 
								int perfId, 
								TibrvMsg message) {
		StatsTracker p = registry.getPerfMon();
		if (p != null) {
			try	{
				// Statistics errors are swallowed so message handling continues.
				p.recordValue(perfId, -1);
			} catch (Exception ex) {
			}
		}
	}

  	@Override
  	public void finalize() throws Throwable {
  		super.finalize();
  		// Releases the statistics id obtained in the constructor.
  		if (registry != null) {
  			StatsTracker p = registry.getPerfMon();
  			if (p != null) {
  				p.removeById(perfId);
  			}
  		}
  	}
}
