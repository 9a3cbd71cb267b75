package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;

/**
 * This class implements a sink for writing log messages to the PrintStream stdout.
 */
public class MStdoutSink extends MStreamSink {
	/**
	 * Construct a new MStdoutSink.
	 * @param a the component registry to use
	 * @param name the name of this component
	 */
	public MStdoutSink(MComponentRegistry a, String name) {
		// Wraps the process-wide System.out; closing the sink only flushes and never closes the
		// stream.
		super(a, name, System.out);
		sinkType = 6;
	}
	
	/**
	 * Describes the sink type.
	 *
	 *  @return String
	 */
	public String toString() {
		return("Sink Type: MStdoutSink.");
	}
	
}
