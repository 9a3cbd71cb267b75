package com.tibco.infra.tools.trace;

import com.tibco.infra.tools.io.Sink;

/**
 * Container class holding the trace tag and the trace method.
 *
 * @see com.tibco.infra.tools.trace.TraceType
 **/

public class TraceType {

  // The string tag
  private String name;

  /**
   * On flag. This variable maintains the state of whether the trace type is
   * enabled. This reference is used by the enabling and disabling methods
   * in class <code>Trace</code>.
   *
   * @see com.tibco.infra.tools.trace.Trace
   **/

  public  boolean on;


  /**
   * Creates a new <code>TraceType</code> given a specific <code>Class</code>
   * reference, named after the class.
   *
   * @see com.tibco.infra.tools.trace.TraceType#TraceType(String)
   **/

  public TraceType(Class clazz) {
    // Ensures an output exists before register reads its tables.
    Trace.initialize();
    this.name = clazz.getName();
    // Starts disabled; register switches it on if the name was enabled earlier.
    this.on = Trace.OFF;
    // Registering from the constructor publishes this object before any subclass constructor has
    // run.
    Trace.register(this);
  }


  /**
   * Creates a <code>TraceType</code> with the given name.
   *
   * @see com.tibco.infra.tools.trace.Trace
   **/

  public TraceType(String name) {
    super();
    Trace.initialize();
    this.name = name;
    this.on = Trace.OFF;
    Trace.register(this);
  }


  /**
   * Identifies the class, the type's name, and the state of the enabled flag.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/
  
  public String toString() {
    // With name "a.B" and on false this gives
    // "com.tibco.infra.tools.trace.TraceType[name="a.B",on=false]".
    return getClass().getName() + "[name=\"" + name + "\",on=" + on + "]";
  }


  /**
   * Gets the value of the <code>name</code> member.
   **/

  public String getName() {
    return name;
  }


  /**
   * Sets the value of the <code>on</code> member.
   *
   * @param value a <code>boolean</code> value for the <code>on</code> member.
   **/

  void setEnabled(boolean value) {
    this.on = value;
  }


  /**
   * A trace method that is synchronized with the Trace output
   * object. This method will check the <code>on</code> flag and
   * does nothing if the flag is <code>false</code>.
   *
   * @see com.tibco.infra.tools.trace.Trace#getOutputClass
   **/

  public synchronized void trace(String data) {
    // Locks the current output so a write cannot interleave with others; a null output throws
    // NullPointerException.
    synchronized(Trace.getOutputClass()) {
      if (on) Trace.trace(this, data);
    }
  }


  /**
   * Calls <a href ="#trace"> trace</a> method on the stack
   * trace of the given throwable. Only the stack trace is traced. This method
   * obeys the same synchronization constraints as <a href ="#trace">
   * trace</a>.
   *
   * @see #trace
   * @see com.tibco.infra.tools.io.Sink
   **/

  public synchronized void trace(Throwable stack) {
    // The stack trace is rendered to a string even when tracing is off.
    String s = Sink.stackTraceAsString(stack); 
    trace(s);
  }

}
