package com.tibco.infra.tools.trace;

import com.tibco.infra.tools.io.Sink;
import com.tibco.infra.tools.io.SinkInitializationException;
import com.tibco.infra.tools.io.StreamSink;

import java.util.Date;
import java.util.Hashtable;

/**
 * This class provides support for outputting the program's tracing
 * information.  This tracing information is tagged with the time of
 * tracing and the name of the trace type.
 * The outputter uses a <code>Sink</code> object to output the data.
 *
 * @see com.tibco.infra.tools.trace.TraceOutput
 **/

public class TraceOutput {

  /**
   * Container of trace types that were registered.
   *
   * @see com.tibco.infra.tools.trace.Trace
   **/
  protected Hashtable typesRegistered;

  /**
   * Container of enabled trace types. This table helps keep track of which
   * trace types were enabled, even if they are currently unregistered.
   *
   * @see com.tibco.infra.tools.trace.Trace
   **/

  protected Hashtable typesEnabled;

  /**
   * A reference to the output <code>Sink</code> object.
   **/

  protected Sink m_output;

  /**
   * Flag to indicate whether the data should be flushed after each write.
   * By default, this flag is off. See <code>FLUSH_PROPERTY</code> for more
   * details on what it configures.
   *
   * @see com.tibco.infra.tools.trace.TraceOutput#FLUSH_PROPERTY
   **/

  protected boolean  flush = false;

  /**
   * Configuration property that turns on flushing when set to "true".
   **/

  public static final String FLUSH_PROPERTY =
    "com.tibco.infra.tools.trace.flush";

  /**
   * A <code>TraceOutput</code> constructor that builds a
   * <code>TraceOutput</code> with the specified <code>Sink</code> as the
   * output for tracing.
   *
   * @see com.tibco.infra.tools.io.StreamSink
   * @see com.tibco.infra.tools.trace.TraceOutput
   **/

  public TraceOutput(Sink output) {
    // Each output owns its own type tables, so replacing the output forgets every enabled name;
    // Trace.configure moves the registrations over.
    m_output = output;
    typesRegistered = new Hashtable();
    typesEnabled    = new Hashtable();
  }

  /**
   * Default constructor that will use a <code>StreamSink</code>.
   *
   * @see com.tibco.infra.tools.io.StreamSink
   * @see com.tibco.infra.tools.trace.TraceOutput#TraceOutput(
   *      com.tibco.infra.tools.io.Sink)
   **/

  public TraceOutput() {
    // The default sink is never configured here; only Trace.createOutput with a named class passes
    // configuration on.
    this(new StreamSink("trace output"));
  }


  /**
   * If the property <code>FLUSH_PROPERTY</code> is set to a value of "true",
   * then the outputter will flush the data after each trace message. This has
   * performance costs, but assures that all tracing data has been flushed to
   * the <code>Sink</code>. The configuration is then passed on to the
   * <code>Sink</code>.
   *
   * @see com.tibco.infra.tools.trace.TraceOutput#FLUSH_PROPERTY
   **/
  
  public void configure(Hashtable configuration) {
    // Only the exact string "true" turns flushing on, and a later configure never turns it off
    // again.
    if (configuration.get(FLUSH_PROPERTY) != null) {
      if (configuration.get(FLUSH_PROPERTY).equals("true")) flush = true;
    }
    // The whole table is handed to the sink, so sink settings can sit next to the trace ones.
    m_output.configure(configuration);
  }


  /**
   * Performs whatever initialization is necessary before this object can be
   * used.
   *
   * @see com.tibco.infra.tools.io.SinkInitializationException
   **/

  public void initialize() throws SinkInitializationException {
    m_output.initialize();
  }


  /**
   * Gracefully terminates the output, preparing it for system shutdown.
   * Tracing activity may be affected by this method.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public void terminate() {
    m_output.terminate();
  }


  /**
   * If the type is enabled, writes the value prefixed with the current date
   * and the <code>TraceType</code>'s name.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public synchronized void output(TraceType type, String value) {
    // Checked again here because Trace.trace can be called directly without going through
    // TraceType.trace.
    if (type.on) {
      Date date = new Date();
      // Each line has the form "<Date.toString()> <type name>: <value>".
      m_output.write(date + " " + type.getName() + ": " + value, flush);
    }
  }


  /**
   * Returns the default <code>Object</code> string representation.
   **/

  public String toString() {
    return super.toString();
  }

}
