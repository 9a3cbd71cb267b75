/*
 * Wraps a received RV certified message as a data event, reading the sender's CM name and sequence
 * number from the message on first request and caching them; getSender reports the CM name.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

/**
 * Data event for an RV certified message, giving access to the sender's
 * CM name and the message sequence number.
 *
 */
public class CmDataEvent extends MRvDataEvent{

	/**
	 * Stays null if the lookup throws, so each later call tries again.
	 */
	String senderName;
	/**
	 * Zero means not yet read, so a failed lookup is retried on each call.
	 */
	long sequence =0;
	
	public CmDataEvent(TibrvMsg message, Object listener, MSubscriberEventSource subscriber, MTree theEvent, MPublisher sender, MGUID sentByGUID) {
		super(message, listener, subscriber, theEvent, sender, sentByGUID);
	}

	@Override
	public String getSender() {
		return getSenderCMName();
	}

	@Override
	public String getSenderCMName() {
		if (senderName == null){
			try{
				senderName = TibrvCmMsg.getSender(message);
			}catch(Exception ex){}
		}
		return senderName;
	}
	
	@Override
	public long getSequenceNumber() {
		if(sequence == 0){
			try{
				sequence = TibrvCmMsg.getSequence(message);
			}catch(Exception ex){}
		}
		return sequence;
	}
	
	@Override
	TibrvTransport getTransport() {
		// Unwraps the CM listener's transport to the ordinary transport beneath it.
		return ((TibrvCmTransport)((TibrvCmListener)listener).getTransport()).getTransport();
		}
	
}
