/*
 * Sends MTree messages on a Rendezvous transport as one-way publishes, sends to a subscriber's
 * destination, or request-reply with a timeout. Every send goes through buildMessage, which runs
 * outbound transformations, turns the tree into a message (packed by an MMarshaller or converted
 * directly, depending on the marshalled flag) and sets the send and reply subjects. After each
 * send returns, the sender's and the registry's message counts advance. Replies are unmarshalled
 * and passed through inbound transformations.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.MTransformationPlugin;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.marshalling.MMarshaller;
import com.tibco.sdk.tools.MGUIDGenerator;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

import java.util.Vector;

public class RvSender {
    protected MSession session;
	protected String replySubject;
    protected MRvEndpointSpec endpointSpec;
	protected MMarshaller marshaller;
    protected MComponentRegistry registry;
	protected int perfId = StatsTracker.INVALID_ID;
	private long messageCount;
	private Vector pluginNames;
	protected String name;
    protected boolean guidEnabled = false;
    MGUIDGenerator guidGenerator;
	protected boolean marshalled = true; 

	public RvSender(MComponentRegistry registry, String name, MSession session, MRvEndpointSpec endpointSpec) {
    	this.session = session;
    	this.endpointSpec = endpointSpec;			
		this.registry = registry;
		this.name = name;
		if (this.registry.getPerfMon() != null) {
	        this.perfId = this.registry.getPerfMon().getId(name);
		}
		// Format 1 means the tree is sent unpacked, the same mapping setMarshalled uses.
		if (this.endpointSpec.messageFormat == 1) {
			marshalled = false;
		}    	
	}

	/**
	 * Publishes a message that isn't expecting a response.
	 * @param tree
	 * @throws MException
	 */
	public void publish(MTree tree)
					throws MException {		
		try {		
			TibrvTransport transport = getTransport();
			// Distributed-queue sessions send on the session's active transport instead of the
			// default one.
			if (session.getDeliveryMode() == MRvEndpointSpec.DELIVERY_DIST_Q) {
				transport = ((MRvSession)session).getTransport().getActiveTransport();
			}
			TibrvMsg buff = buildMessage(tree, null);
			// Null means a transformation vetoed the message, so nothing is sent, recorded or
			// counted.
			if (buff == null) return;
			recordSent(registry, perfId, buff);
				transport.send(buff);
			nextSequence();
		} catch (TibrvException tre) {
		   throw new MNestedException("AESDKJ-0407", tre);
		}
	}

	public void sendToSubscriber(MTree request, MSubscriber subscriber)
					throws MException {
		try {
			TibrvTransport transport = getTransport();	
			// The subscriber's destination becomes the reply subject unless a non-blank reply
			// subject is set on this sender.
			TibrvMsg buff = buildMessage(request, subscriber.getDestinationName());
			if (buff == null) return;	
			recordSent(registry, perfId, buff);
			transport.send(buff);
			nextSequence();
		} catch (TibrvException tre) {
		   throw new MNestedException("AESDKJ-0407", tre);
		} catch (IllegalArgumentException iae) {
  		   throw new MNestedException("AESDKJ-0407", iae);
  		}		
	}
		
	/**
	 * Sends a request and waits for the reply.
	 * @param request
	 * @param timeout
	 * @return the unpacked reply
	 * @throws MException
	 */
	public MTree request(MTree request, long timeout)
					throws MException {
		try {		
			TibrvTransport transport = getTransport();
			// A fresh inbox is the reply subject, so the reply comes straight back to sendRequest.
			TibrvMsg buff = buildMessage(request, transport.createInbox());
			if (buff == null) return null;
			recordSent(registry, perfId, buff);
			TibrvMsg response = 
					transport.sendRequest(buff, SdkUtil.toSecondsOr(timeout, -1.0));
			nextSequence();
			// sendRequest returns null when the timeout expires, which becomes an
			// MTimeoutException carrying the timeout, e.g. "(5000)" for 5000.
			if (response == null) {
				throw new MTimeoutException(
					"AESDKJ-0454", '(' + Long.toString(timeout) + ')');
			} 				
			return unmarshal(response);
		} catch (TibrvException tre) {
		   throw new MNestedException("AESDKJ-0407", tre);
		} catch (IllegalArgumentException iae) {
		   throw new MNestedException("AESDKJ-0407", iae);
		}		

	}

	public void setMarshalled(boolean marshalled) {
		// Only formats 1 and 2 are toggled; any other format leaves both the flag and the spec
		// unchanged.
		if (this.endpointSpec.messageFormat == 1 ||
			this.endpointSpec.messageFormat == 2) {
			this.marshalled = marshalled;
			this.endpointSpec.messageFormat = (this.marshalled ? 2 : 1);    		
		}
	}

	public boolean isMarshalled() {
		return marshalled;
	}	
		
	/**
	 * Use this method to set the reply-to subject on outgoing messages.
	 * If null or empty, the reply subject given per message is used.
	 * @param replySubject
	 */
	public void setReplySubject(String replySubject) {
		this.replySubject = replySubject;
	}

	/**
	 * Gets the current reply-to subject.
	 * @return the reply-to subject
	 */
	public String getReplySubject() {
		return replySubject;
	}	

    public void setGuidEnabled(boolean enable) {
        this.guidEnabled = enable; 
        if (this.guidEnabled && this.guidGenerator == null) {
            this.guidGenerator = new MGUIDGenerator();
        }
    }
            
    public boolean isGuidEnabled() {
        return guidEnabled;
    }
	
	protected TibrvMsg buildMessage(MTree request, String replySubject)
				throws MException, TibrvException {
		if (!MTransformationPlugin.runTransformations(
				registry, name, pluginNames, 
				request, 
				true)) { 
			return null; 
		}			
		TibrvMsg msg = marshal(request);		
		msg.setSendSubject(endpointSpec.destinationName);
		// The sender's own reply subject wins when it is not blank; e.g. "  " trims to empty, so
		// the per-call subject is used instead.
		if (this.replySubject != null &&
		    this.replySubject.trim().length() != 0) {
			msg.setReplySubject(this.replySubject);
		} else if (replySubject != null) {
			msg.setReplySubject(replySubject);		
		}
		return msg;
	}

	protected TibrvTransport getTransport() 
			throws MException {
		MRvSession session = (MRvSession)this.session;
		// An error recorded earlier by the session is thrown here, before any transport is
		// returned.
		MException e = session.getDeferredException();
		if (e != null) throw e;
		return session.getTibrvTransport();
	}
			
	protected TibrvMsg marshal(final MTree tree) 
			throws MException {
		if (!marshalled) {
			return tree.to_tibrvMsg();
		} else {
			if (marshaller == null) {
				// Created lazily; the GUID setting in force at creation is the one passed to the
				// marshaller.
				marshaller = new MMarshaller(guidEnabled);			
			} 
    		if (guidEnabled) {
    		    // Each packed message gets a new GUID; setGuidEnabled(true) creates the generator
    		    // this relies on.
    		    marshaller.setMsgGuid(guidGenerator.newGUID());
    		}
			return marshaller.pack(tree, endpointSpec.messageFormat);
		}
	}
	
	protected MTree unmarshal(final TibrvMsg response)
			throws MException {	
		MTree tree = null;
		try {		
			if (marshaller == null) {
				marshaller = new MMarshaller(guidEnabled);
			}
			tree = marshaller.unpack(response);			
			// A format mismatch is thrown inside the try, so the catch below decides whether it
			// surfaces or a raw tree is built.
			if (endpointSpec.messageFormat != tree.getMessageFormat()) {
				throw new MException("AESDKJ-0406", "data");
			}
		} catch (ClassCastException cce) {
			throw new MException(
				"AESDKJ-0416", 
				response.getClass().toString(), "TibrvMsg");
		} catch (Exception ex) {
			// Marshalled senders report the failure; unmarshalled ones fall back to a tree made
			// straight from the reply's fields.
			if (marshalled) {
				if (ex instanceof MException) {
					throw (MException) ex;
				} else {
					throw new MNestedException("AESDKJ-0406", ex, "data");
				}
			} else {
				// create a tree just from the fields of the message
				try {
					tree = new MTree(response, false);
				} catch (MException mex) {
					throw mex;
				} catch (Exception ex2) {
					throw new MNestedException("AESDKJ-0406", ex2, "data");
				}
			}
		}
		if (!MTransformationPlugin.runTransformations(
				registry, name, pluginNames, 
				tree, 
				false)) { 
			return null; 
		}			
		return tree;
	}
	
	protected static void recordSent(
				MComponentRegistry registry, 
				int perfId, 
				TibrvMsg message) {
		StatsTracker p = registry.getPerfMon();
		if (p != null) {
			try	{
				// Failures in the statistics tracker are swallowed so they never abort a send.
				p.recordValue(perfId, -1);
			} catch (Exception ex) {
			}
		}
	}
		
  	@Override
  	public void finalize() throws Throwable {
  		super.finalize();
  		if (registry != null) {
  			StatsTracker p = registry.getPerfMon();
  			if (p != null) {
  				p.removeById(perfId);
  			}
  		}
  	}
        	

	private synchronized long nextSequence() {
		// Called only after send returns, so a send that throws is not counted.
		this.registry.incrementTotalMessageSent();
		return ++messageCount;
	}

	public long getMessageCount() {
		return messageCount;
	}
	
	public void addPluginName(String name) {
		// The list is created on the first plugin; until then pluginNames stays null when passed
		// to runTransformations.
		if (pluginNames == null) {
			pluginNames = new Vector();
		}
		pluginNames.add(name);
	}
}
