package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MTree;

import java.io.PrintStream;

/**
 * This class implements a sink for writing log messages to a PrintStream.
 * <p>
 * Subclasses such as MStdoutSink or MStderrSink implement the specific PrintStreams.
 */
public abstract class MStreamSink extends MSink {
	PrintStream stream;

	protected MStreamSink(MComponentRegistry a, String name, PrintStream stream) {
		super(a, name);
		this.stream = stream;
		// Subclasses overwrite this type again after calling this constructor.
		sinkType = 5;
	}

	/**
	 * Writes a log message to this MStream.
	 *
	 *  @param msg - The log message to be written.
	 *  @param flush - Specifies whether to flush this MStream.
	 */
    public void write(String msg, boolean flush) {
		// flushSink is the inherited no-op, so flush does not call stream.flush().
		stream.println(msg);
		if (flush) flushSink();
    }
	
	/**
	 * Writes a log message and an MTree instance to this MStream.
	 *
	 *  @param msg - The log message associated with this MTree.
	 *  @param trace - The MTree instance.
	 *  @param flush - Specifies whether to flush this MStream.
	 */
    public void write(String msg, MTree trace, boolean flush) {
		// A null trace throws NullPointerException; the text joins as "msg : tree" as in
		// MHawkSink.
		String treeText = trace.toString();
		if (msg==null) msg = treeText;
			else msg+=" : "+treeText;
		stream.println(msg);
		if (flush) flushSink();
	}
	
	/**
	 * Writes a stack trace to this MStream.
	 *
	 *  @param prefix - A string to prepend to the stack trace.
	 *  @param e - The stack trace object whose contents are to be written.
	 *  @param flush - Specifies whether to flush this MStream.
	 *  @param suffix - A string to append to the stack trace.
	 */
	synchronized void write(String prefix, Throwable e, boolean flush, String suffix) {
		// Prints straight to the stream instead of buffering into a string like the MSink version.
		if (e==null) return;
		stream.println(prefix);
		e.printStackTrace(stream);
		stream.println(suffix);
		if (flush) flushSink();
	}
}
