package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;

/**
 * This class implements a sink for writing log messages to the PrintStream stderr.
 */
public class MStderrSink extends MStreamSink {

	/**
	 * Construct a new MStderrSink.
	 * @param a the component registry to use
	 * @param name the name of this component
	 */
	public MStderrSink(MComponentRegistry a, String name) {
		// Wraps the process-wide System.err; closing the sink only flushes and never closes the
		// stream.
		super(a, name, System.err);
		sinkType = 7;
	}
	
	/**
	 * Describes the sink type.
	 *
	 *  @return String
	 */
	public String toString() {
		return("Sink Type: MStderrSink.");
	}
	
}
