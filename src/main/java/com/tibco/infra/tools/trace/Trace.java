package com.tibco.infra.tools.trace;

import com.tibco.infra.tools.io.Sink;
import com.tibco.infra.tools.io.SinkInitializationException;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Provides tracing support for the <code>com.tibco.infra.tools.trace</code>
 * package.  See <code>com.tibco.infra.tools.trace</code> for more information.
 *
 * @see com.tibco.infra.tools.trace.TraceType
 **/

public class Trace {
  public static final boolean ON = true;
  static final boolean OFF = false;

  private static TraceOutput output = null;
  private static Hashtable configuration = new Hashtable();
  private static boolean initialized = false;

  /**
   * <code>Trace</code> configuration property that specifies the classname of
   * a <code>Sink</code> to use for trace output. By default, a
   * <code>StreamSink</code> is used.
   *
   * @see com.tibco.infra.tools.trace.TraceOutput
   * @see com.tibco.infra.tools.io.StreamSink
   **/

  public static final String OUTPUT_CLASS_PROPERTY = 
    "com.tibco.infra.tools.trace.outputClass";

  /**
   * <code>Trace</code> configuration property that indicates what
   * <code>TraceType</code>s are enabled. This property contains a list of
   * class names that may be delimited with spaces, commas, or semicolons.
   * For example:
   * <blockquote><code>
   *   "com.mycompany.MyClass1; com.mycompany.MyClass2"
   * </code></blockquote>
   *
   * @see com.tibco.infra.tools.trace.TraceOutput
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static final String ENABLED_TYPES_PROPERTY = 
    "com.tibco.infra.tools.trace.typesEnabled";

  /**
   * String containing the characters delimiting enabled tracetypes in the
   * <code>ENABLED_TYPES_PROPERTY</code> configuration property.  It is
   * passed to the <code>StringTokenizer</code> that splits the property.
   *
   * @see com.tibco.infra.tools.trace.Trace#ENABLED_TYPES_PROPERTY
   **/

  public static final String ENABLED_TYPES_DELIMITER = ", ;";


  /**
   * If tracing has not been initialized, do so. This method is implicitly
   * invoked by the <code>TraceType</code> constructors, so there
   * is no need to explicitly invoke it.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  protected static void initialize() {
    // Either flag ends the call, so a later configure or register that already built the output is
    // not replaced by a second createOutput.
    if (initialized) return;
    if (output != null) return;
    createOutput();
    initialized = true;
  }


  /**
   * Attempt to gracefully terminate things like outputs. It may be prudent to
   * do this before a <code>System.exit</code>. After this method is invoked,
   * the output object no longer exists, it must be recreated, typically by
   * invoking <code>register</code>, again.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void terminate() {
    // Dereferences output without a check, so calling this when no output exists, or twice in a
    // row, throws NullPointerException.
    output.terminate();
    // Clearing the field makes the next register, setEnabled or configure build a fresh output
    // from the current configuration.
    output = null;
  }


  /**
   * Registers a trace type so that it may be enabled or disabled through a
   * configuration method like <code>setEnabled</code>. This registration is
   * typically done by instances of <code>TraceType</code>.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void register(TraceType type) {
    String name;

    // Builds the output on demand, because terminate or a failed setup can leave it null.
    if (output == null) createOutput();
    name = type.getName();
    // A second type with the same name replaces the first in the table, and only the newer one is
    // updated by later setEnabled calls.
    output.typesRegistered.put(name, type);
    // The type picks up any enabled state recorded before it was registered, so enabling by name
    // may come before the class loads.
    type.setEnabled(output.typesEnabled.containsKey(name));
  }


  /**
   * Removes a trace type from the array of trace types that can be enabled or
   * disabled. The type will be unmodifiable unless it is re-registered or
   * its <code>on</code> flag is manually set.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void unregister(TraceType type) {
    if (output != null) output.typesRegistered.remove(type.getName());
  }

  
  /**
   * Sets the <code>Trace</code> configuration. Configuration constants
   * defined in this class and <code>TraceOutput</code> are used to specify
   * configuration information.
   *
   * @see com.tibco.infra.tools.trace.TraceOutput
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void configure(Hashtable configuration) {
    String enabledTypes;
    StringTokenizer tokenizer;

    // The table is stored by reference, so createOutput reads whatever it holds at the time it
    // runs.
    Trace.configuration = configuration;
    Hashtable typesRegistered = null;

    // If an environment existed and has now been reconfigured, terminate it.
    if (initialized && output != null) {
      // Reconfiguring drops the old output and its enabled table; the types registered with it
      // move to the new output, so the enabled types below still reach them by name.
      typesRegistered = output.typesRegistered;
      output.terminate();
      output = null;
    }

    if (output == null) createOutput();
    if (typesRegistered != null) output.typesRegistered = typesRegistered;

    // Turn on the types specified in "enabled types" configuration parameter.

    enabledTypes = (String) Trace.configuration.get(ENABLED_TYPES_PROPERTY);
    // A missing property leaves every type disabled, and an empty string yields no tokens.
    if (enabledTypes == null) return;

    // Delimiters are dropped and runs of them collapse, so "A,, B" enables exactly A and B.
    tokenizer = new StringTokenizer(enabledTypes, 
      ENABLED_TYPES_DELIMITER, false);

    while (tokenizer.hasMoreTokens()) setEnabled(tokenizer.nextToken(), true);
  }


  /**
   * Sets the enabled state of the specified <code>TraceType</code> to the
   * specified value. When this method is invoked, the names of all trace types
   * that are enabled are saved. Then, when types are later registered with the
   * <code>Trace</code> class, the enabled state of the types is set.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void setEnabled(Class clazz, boolean enabled) {
    setEnabled(clazz.getName(), enabled);
  }


  /**
   * Sets the enabled state of the specified <code>TraceType</code> to the
   * specified value. When this method is invoked, the names of all trace types
   * that are enabled are saved. Then, when types are later registered with the
   * <code>Trace</code> class, the enabled state of the types is set.
   *
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void setEnabled(String typeName, boolean enabled) {
    if (output == null) createOutput();

    // A name that is not registered yet is only remembered in typesEnabled, and register applies
    // it later.
    TraceType type = (TraceType) output.typesRegistered.get(typeName);
    if (type != null) type.setEnabled(enabled);

    if (enabled) output.typesEnabled.put(typeName, typeName);
    else         output.typesEnabled.remove(typeName)    ;
  }


  /**
   * Method to actually trace some data. The <code>TraceOutput</code> object
   * will write the trace data if <code>type.on</code> is true and trace
   * data will not be written if <code>type.on==false</code>
   *
   * @see com.tibco.infra.tools.trace.TraceOutput
   * @see com.tibco.infra.tools.trace.TraceType
   **/

  public static void trace(TraceType type, String data) {
    // No null check here: it fails with NullPointerException after terminate until some call
    // rebuilds the output.
    output.output(type, data);
  }


  /**
   * Creates a new trace output object based on the current configuration of
   * the <code>Trace</code> singleton. It uses whatever trace output class the
   * configuration properties specify. If the <code>OUTPUT_CLASS_PROPERTY</code>
   * contains a class that cannot be loaded, then a default trace output class
   * is used.
   *
   * @see com.tibco.infra.tools.trace.Trace#OUTPUT_CLASS_PROPERTY
   * @see com.tibco.infra.tools.trace.TraceOutput
   * @see com.tibco.infra.tools.io.Sink
   **/

  private static void createOutput() {

    String value;
    Sink sink;
    Class c = null;

    value = (String) configuration.get(OUTPUT_CLASS_PROPERTY);
    // Without the property the default sink is used, and neither configure nor initialize is
    // called on it.
    if (value == null) output = new TraceOutput();
    else {
      // A fallback output is set first, so any failure below still leaves a usable default in
      // place.
      output = new TraceOutput();
      try {
        c = Class.forName(value);
        sink =  (Sink) c.newInstance();
        // The output is replaced before configure and initialize, so a sink that fails to
        // initialize still stays as the output.
        output = new TraceOutput(sink);
        output.configure(configuration);
        output.initialize();
  
      } catch (ClassNotFoundException    ignore) {
      } catch (ClassCastException        ignore) {
      } catch (InstantiationException    ignore) {
      } catch (IllegalAccessException    ignore) {
      } catch (SinkInitializationException err) {
        // Only initialization failures are reported; loading, cast and instantiation failures
        // silently keep the default.
        System.out.println
          ("error: could not initialize " + c + " : " + err.getMessage());
      }
    }

  }


  /**
   * Gets the value of the <code>output</code> static field.
   *
   * @see com.tibco.infra.tools.trace.TraceOutput
   **/

  protected static TraceOutput getOutputClass() {
    // TraceType locks this object, so it must not be null when trace is called.
    return output;
  }

}
