package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.marshalling.MMarshaller;
import com.tibco.tibrv.TibrvMsg;

/**
 * This class implements an MSink to write log messages to the TIB/RV bus channel. 
 */
public class MRvSink extends MSink {
	/**
	 * Field name under which a plain string is packed into the outgoing tree.
	 */
	static final String traceMarker = "^TRACE_MESSAGE^";
	
	String sessionName;
	MRvSession session;
	String subject;
	MMarshaller marshaller;
	
	public MRvSink(MComponentRegistry a, String sinkName, MRvSession session, String subject) {
		super(a, sinkName);
		this.session = session;
		this.subject = subject;
		// Both constructors create their own marshaller with the same argument.
		marshaller = new MMarshaller(false);
		sinkType = 8;
	}
	
	public MRvSink(MComponentRegistry a, String sinkName, String sessionName, String subject) {
		super(a, sinkName);
		this.sessionName = sessionName;
		this.subject = subject;
		marshaller = new MMarshaller(false);
		sinkType = 8;
	}
	
	/**
	 * Write a string to the log via the TIB/RV subject specified for this MRvSink.
	 *
	 *  @param s - The string which will be logged.
	 *  @param flush - Specifies whether to flush the sink.
	 */
	public void write(String s, boolean flush) {
		try {
			// The plain string is wrapped in a tree and packed with format 2, the same value
			// passed to the tree constructor.
			MTree tree = new MTree(null,2);
			tree.append(traceMarker,s);
			TibrvMsg bmsg = marshaller.pack(tree,2);
			bmsg.setSendSubject(subject);
			// The session is looked up by name on first send and cached; a failed lookup surfaces
			// as an exception caught below.
			if (session==null) session = getRegistry().getSession(sessionName);
			session.getTibrvTransport().send(bmsg);
		} catch (Exception e) {
			MTrace.getDefaultTrace().stackTrace(e);
			MTrace.getDefaultTrace().sdkTrace("System error: unable to log to MRvSink( "+getName()+" ) - "+e.getMessage());
		}
		if (flush) flushSink();
	}
	
	/**
	 * Write a string and an MTree to a log via this MRvSink's TIB/RV subject.
	 *
	 *  @param s - The string which will be logged.
	 *  @param tree - An MTree instance to be logged. 
	 *  @param flush - Specifies whether to flush the sink.
	 */
	public void write(String s, MTree tree, boolean flush) {
		try {
			// Trees in message format 3 are skipped without flushing; the msg string is never sent
			// by this method.
			if (tree.getMessageFormat()==3) return;
			TibrvMsg bmsg = marshaller.pack(tree,tree.getMessageFormat());
			bmsg.setSendSubject(subject);
			if (session==null) session = getRegistry().getSession(sessionName);
			session.getTibrvTransport().send(bmsg);
		} catch (Exception e) {
			MTrace.getDefaultTrace().stackTrace(e);
			MTrace.getDefaultTrace().sdkTrace("System error: unable to log to MRvSink( "+getName()+" ) - "+e.getMessage());
		}
		if (flush) flushSink();
	}
	
	/**
	 * Returns the string which contains information about the TIB/RV subject associated with this MRvSink.
	 *
	 *  @return String
	 */
	public String toString() {
		return("Subject = "+subject);
	}
	
}
