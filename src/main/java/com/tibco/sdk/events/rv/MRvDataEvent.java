/*
 * Wraps one received Rendezvous message as a data event, keeping the raw message, the listener
 * that delivered it and an optional GUID. Replies go to the message's reply subject on that
 * listener's transport after outbound transformations. Confirmation reaches the certified listener
 * only for the delivery modes checked in confirm.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTransformationPlugin;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

public class MRvDataEvent extends MDataEvent {
    protected TibrvMsg message;
    protected Object listener;
    MGUID guid;

	public MRvDataEvent(TibrvMsg message, Object listener, MSubscriberEventSource source, MTree tree, MPublisher replyer, MGUID guid) {
		super(source, tree, replyer);
		this.message  = message;
		this.listener = listener;
		this.guid = guid;	
	}

	public MRvDataEvent(Object listener, MSubscriberEventSource source) {
		super(source, null, null);
		message = (TibrvMsg)listener;
	}
	
	@Override
	public void confirm() throws MException {
		int deliveryMode = source.getDeliveryMode();
		// Only delivery mode 2 and the distributed-queue mode acknowledge; every other mode makes
		// confirm a no-op.
		if ((deliveryMode == 2 ||
			deliveryMode == MRvEndpointSpec.DELIVERY_DIST_Q)) {
				acknowledge();
		}
	}

	@Override
	public String getDestinationName() throws MException {
		return message.getSendSubject();
	}

	@Override
	public String getSubject() {
		return message.getSendSubject();
	}

	@Override
	public MGUID getGUID() {
		return guid;
	}

	@Override
	public void sendReply(MTree tree)
					throws MException {

		// A reply needs the sender's reply subject; without one the call fails before any
		// transformation runs.
		String replySubject = message.getReplySubject();
		if (replySubject == null) {
			throw new MException("AESDKJ-0517");
		}
		MSubscriberEventSource source = (MSubscriberEventSource)getSource();
		// A transformation returning false drops the reply silently, with no exception.
		if (!MTransformationPlugin.runTransformations(source.getRegistry(),
										 source.getName(),
										 source.getTPluginNames(),
										 tree,
										 true)) {
			return;
		}
		TibrvMsg buff = null;
		// A validating source packs the tree with its message format; otherwise the tree's fields
		// are converted as they are.
		if (source.isValidating()) {
			buff = marshaller.pack(tree, source.getMessageFormat());
		} else {
			buff = tree.to_tibrvMsg();
		}
		try {
			buff.setSendSubject(replySubject);
			TibrvTransport transport = getTransport();
			transport.send(buff);
		} catch (TibrvException tve) {
			throw new MNestedException("AESDKJ-0407", tve);
		}
	}


	TibrvTransport getTransport() {
		// Works for certified listeners too, since TibrvCmListener extends TibrvListener.
		return ((TibrvListener)listener).getTransport();
	}

	public TibrvMsg getMessage2() {
		return message;
	}
		
	protected void acknowledge() throws MException {
		try {			
			// A sequence of zero means the message carries no certified sequence number, so
			// nothing is confirmed and the cast to TibrvCmListener is skipped.
			if (TibrvCmMsg.getSequence(message) > 0) {
				((TibrvCmListener)listener).confirmMsg(message);
			}
		} catch (TibrvException tve) {
			throw new MNestedException("AESDKJ-0407", tve);
		}
	}
}
