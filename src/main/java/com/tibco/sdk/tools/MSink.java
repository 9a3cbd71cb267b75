package com.tibco.sdk.tools;

import com.tibco.sdk.MBaseComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MTree;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log messages written to a MRole instance will be sent to one or more
 * MSink objects associated with that role.
 * MSink is abstract - subclasses such as MFileSink will implement the
 * specific functionality to write log messages.
 */
public abstract class MSink extends MBaseComponent {
	String sinkName;
	int sinkType;
	StringWriter buffer;
	PrintWriter printWriter;

	/**
	 * Construct a new MSink.
	 * @param a the component registry to use
	 * @param name the name of this component
	 */
	protected MSink(MComponentRegistry a, String name) {
		super(a,name);
		// Kept alongside the component name; subclasses set sinkType after this constructor runs.
		sinkName = name;
		// Default type; each concrete sink overwrites it after calling super.
		sinkType = 2;
	}
	
	/**
	 * Writes a log message to this MSink and flush the MSink.
	 *
	 *  @param msg - The log message to be written.
	 *  @see #write(String msg, boolean flush)
	 * @see #write(String msg, MTree tree)
	 * @see #write(String msg, MTree tree, boolean flush)
	 * @see #write(MTree tree)
	 * @see #write(MTree tree, boolean flush)
	 */
	public void write(String msg) {
		// Single-argument and tree-only writes always flush.
		write(msg,true);
	}
	
	/**
	 * Writes a log message and an MTree instance to this MSink and flush the MSink.
	 *
	 *  @param msg - The log message to be written.
	 *  @param tree - The tree object to be written to the MSink.
	 *  @see #write(String msg, boolean flush)
	 * @see #write(String msg)
	 * @see #write(String msg, MTree tree, boolean flush)
	 * @see #write(MTree tree)
	 * @see #write(MTree tree, boolean flush)
	 */
	public void write(String msg, MTree tree) {
		write(msg,tree,true);
	}
	
	/**
	 * Writes an MTree instance to this MSink and flush the sink.
	 *
	 *  @param tree - The tree object to be written to the MSink.
	 *  @see #write(String msg, boolean flush)
	 * @see #write(String msg)
	 * @see #write(String msg, MTree tree)
	 * @see #write(String msg, MTree tree, boolean flush)
	 * @see #write(MTree tree, boolean flush)
	 */
	public void write(MTree tree) {
		// A null message means only the tree is written; implementations must accept null msg.
		write(null,tree);
	}
	
	/**
	 * Writes a log message to this MSink, and if requested flush the sink.
	 *
	 *  @param msg - The log message to be written.
	 *  @param flush - Specifies to flush.
	 *  @see #write(String msg)
	 * @see #write(String msg, MTree tree)
	 * @see #write(String msg, MTree tree, boolean flush)
	 * @see #write(MTree tree)
	 * @see #write(MTree tree, boolean flush)
	 */
	abstract public void write(String msg, boolean flush);
	
	/**
	 * Writes a log message and an MTree instance to this MSink, and if requested flush the sink.
	 *
	 *  @param msg - The log message to be written.
	 *  @param tree - The MTree instance.
	 *  @param flush - Specifies to flush.
	 *  @see #write(String msg)
	 * @see #write(String msg, boolean flush)
	 * @see #write(String msg, MTree tree)
	 * @see #write(MTree tree)
	 * @see #write(MTree tree, boolean flush)
	 */
	abstract public void write(String msg, MTree tree, boolean flush);
	
	/**
	 * Writes an MTree instance to this MSink, and if requested flush the sink.
	 *
	 *  @param tree - The MTree instance to be written.
	 *  @param flush - Specifies to flush.
	 *  @see #write(String msg)
	 * @see #write(String msg, boolean flush)
	 * @see #write(String msg, MTree tree)
	 * @see #write(String msg, MTree tree, boolean flush)
	 * @see #write(MTree tree)
	 */
	public void write(MTree tree, boolean flush) {
		write(null,tree,flush);
	}
	
	/**
	 * Closes this MSink object.
	 *
	 * @see #flushSink()
	 */
	public void closeSink() { flushSink(); }
	
	/**
	 * Flush the contents of this MSink.
	 */
	public void flushSink() {}
	
	/**
	 * Returns a string which specifies information about and MSink object.
	 *
	 *  @return String
	 */
	public String toString() {
		return("");
	}
	
	/**
	 * Return MSink sink type.
	 * @return sink type
	 */
	int getSinkType() { return sinkType; }
	
	/**
	 * Renders the trace into a string and passes it to write(String, boolean) so any sink can log
	 * it. A fresh buffer is made per call and stored in fields, hence synchronized.
	 */
	synchronized void write(String prefix, Throwable e, boolean flush, String suffix) {
		  if (e==null) return;
		  buffer = new StringWriter();
		  printWriter = new PrintWriter(buffer,true);
		  // A null prefix or suffix prints the text "null".
		  printWriter.println(prefix);
		  e.printStackTrace(printWriter);
		  printWriter.println(suffix);
		  this.write(buffer.toString(),flush);
		  if (flush) printWriter.flush();
	}
}
