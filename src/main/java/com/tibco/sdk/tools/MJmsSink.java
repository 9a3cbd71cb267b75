package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.jms.JmsTraceSink;

/**
 * MJmsSink implements a log destination (sink)
 * that writes log messages to a JMS destination.
 * <h3>Configuration</h3>
 * The JMS based logging sink is configured with the following parameters:
 * <ul>
 * <li>JmsSession - (required) Specifies the JMS Session to use to open the JMS destination
 * <li>DestinationName (required) Specifies the destination to write to
 * </ul>
 */

public class MJmsSink extends MSink {

	/**
	 * All writes and destination settings are delegated to this object, created once in the
	 * constructor.
	 */
	private JmsTraceSink destination;
/**
 * Create a new MJmsSink
 * @param parentComponent parent component
 * @param name name of the log destination
 * @param jmsSessionName name of the jms session to use
 * @param destinationName  name of the destination to write log messages to
 * @throws MException if the JMS session is not found or the destination cannot be created
 */
	public MJmsSink(MComponentRegistry parentComponent, String name,
		String jmsSessionName, String destinationName) throws MException {
		super(parentComponent, name);
		this.sinkType = 9;

		// The session must already be registered under this name, or construction fails with
		// AESDKJ-0418.
		MJmsSession session = parentComponent.getJmsSession(jmsSessionName);
		if (session == null) {
			throw new MException("AESDKJ-0418", jmsSessionName, name);
		}

		destination = new JmsTraceSink(parentComponent, name, session, destinationName);
	}

	/**
	 * Write a simple string to the sink
	 * @param s string to write
	 * @param flush whether to flush the sink
	 */
	public void write(String s, boolean flush) {
		// Unlike MHawkSink, no null checks are made here; nulls are passed straight to the trace
		// sink.
		destination.writeMessage(s);
		if (flush) {
			flushSink();
		}
	}

	/**
	 * Write a string and tree to the logging sink
	 * @param s string to write
	 * @param trace tree to write
	 * @param flush whether to flush the sink
	 */
	public void write(String s, MTree trace, boolean flush) {
		destination.writeTrace(s, trace);
		if (flush) {
			flushSink();
		}
	}

	/**
	 * Returns a string representation of this sink
	 * @return String representation
	 */
	public String toString() {
		return destination.toString();
	}

	/**
	 * Get the name of the destination
	 * @return name of the destination
	 */
	public String getDestinationName() {
		return destination.getDestinationName();
	}

	/**
	 * Set the name of the destination.
	 * @param s name of the destination
	 * @throws MException if the destination cannot be created
	 */
	public void setDestinationName(String s) throws MException {
		destination.setDestinationName(s);
	}

	/**
	 * Get the JMS Session used by this destination.
	 * @return MJmsSession The JMS session
	 */
	public MJmsSession getJmsSession() {
		return destination.getSession();
	}
}
