package com.tibco.pof.template;

import java.util.List;

/**
 * A <code>Template</code> represents an assembled object ready for rendering
 * via a call to its <code>toString()</code> method.
 * <p>
 * <code>Template</code>s support setting variable values (via
 * <code>TemplateVariable</code> instances), and of course all of the parsed
 * elements of their composition are available via the
 * <code>Introspectable</code> interface.
 * <p>
 * In addition, <code>Template</code>s include an instance of a
 * <code>ParsedTemplate</code> to which they correspond (i.e. their parent
 * object when iterating over a template or its collection of templates.
 * <p>
 * The following <code>Template</code> example includes a 'title' variable and a
 * 'sub' iterator, for which we add two iterations:
 * 
 * <blockquote>
 * 
 * <pre>
 * % Template t = builder.getTemplate(&quot;&lt;html&gt;%%title%%&lt;body&gt;&quot;);
 * % t.setVariable(&quot;title&quot;, &quot;Hello&quot;);
 * % Template subTemplate = null;
 * % subTemplate = t.getIterator(&quot;sub&quot;).addIteration();
 * % subTemplate = t.getIterator(&quot;sub&quot;).addIteration();
 * </pre>
 * 
 * </blockquote>
 * 
 */
public interface Template extends Printable, Introspectable {
    /**
     * Returns the ParsedTemplate instance that corresponds to this Template
     * within the larger template set. A Template instance is a representation
     * of a ParsedTemplate whose iterator values and/or variables values are set
     * to be substituted during a call to render.
     * 
     * @return the ParsedTemplate instance that corresponds to this Template
     */
    ParsedTemplate getParsedTemplate();

    /**
     * Registers <b>list</b> of callback handlers of one or more subclasses of
     * type <code>TemplateCallbackHandler</code> with this template. The benefit
     * of an implementation registering more than one handler via a single call
     * is that a <code>TemplateIterator</code> will return a <code>List</code>
     * of <code>Map</code>s as the result of a given call to the
     * <code>handle()</code> method; each <code>Map</code> represents the
     * complete set of variable evaluations at the start of iteration, and
     * represents a single iteration within the larger sequence. Separate
     * registration of, for example, a JNDI-based handler and a Javascript-based
     * handler means that the first handler to registered gets to set the
     * variable values first, and this makes the state of the iteration available
     * to subsequent variable substitutions (in this example, the Javascript
     * substitution).
     * <p>
     * The bottom line is, if you have an iterator that needs to force iteration
     * across a set of elements, this approach is a must.
     * 
     * @param callbackHandlers
     */
    void registerCallbackHandlers(List callbackHandlers);

    /**
     * Registers a single callback handler with this template.
     * 
     * @param callbackHandler
     */
    void registerCallbackHandler(TemplateCallbackHandler callbackHandler);

    /**
     * Returns a list of callback handlers.
     * 
     * @return a list of callback handlers
     */
    List getCallbackHandlers();

    /**
     * Unregisters a single callback handler with this template.
     * 
     * @param callbackHandler
     */
    void unregisterCallbackHandler(TemplateCallbackHandler callbackHandler);

    /**
     * Returns a string representation of the template with variable values
     * printed and iterators printed using their specified values.
     * 
     * @return a string representation of the template.
     */
    String toString();

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>Printable</code> value.
     * 
     * @param name
     * @param value
     */
    void setVariable(String name, Printable value);

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>String</code> value.
     * 
     * @param name
     * @param value
     */
    void setVariable(String name, String value);

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>int</code> value, which gets converted to
     * a <code>String</code> internally.
     * 
     * @param name
     * @param value
     */
    void setVariable(String name, int value);

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>boolean</code> value, which gets
     * converted to a <code>String</code> internally.
     * 
     * @param name
     * @param value
     */
    void setVariable(String name, boolean value);

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>Boolean</code> value, which gets
     * converted to a <code>String</code> internally.
     * 
     * @param name
     * @param value
     */
    public void setVariable(String name, Boolean value);

    /**
     * Set the value of the specified <code>TemplateVariable</code>. A search is
     * made through this template for variables with the given name. Any that are
     * found are set to the given <code>Integer</code> value, which gets
     * converted to a <code>String</code> internally.
     * 
     * @param name
     * @param value
     */
    public void setVariable(String name, Integer value);

    /**
     * Sets the values of the given iterator using the given list of callback
     * handlers.
     * 
     * @param templateIterator
     *            the iterator whose values are set
     * @param callbackHandlers
     */
    void setIterator(TemplateIterator templateIterator, List callbackHandlers);

    /**
     * Register a runtime exception handler responsible for processing exceptions
     * that arise within a suite of callback handlers (if it is determined that
     * an exception should be caught or dealt with at runtime). Caution is
     * advised: for example, you cannot register a runtime exception handler in a
     * way that changes the flow of the underlying implementation. An example:
     * if your custom callback handler recovers from a <code>SQLException</code>
     * that is caught at runtime, you cannot expect your handler to resume
     * database access from a known point of processing. Thus, what is most
     * likely to take place during such an event is a substantial expenditure of
     * CPU cycles. In this example, what you should most likely do is NOT invoke
     * a handler for connecting to and processing for a database.
     * 
     * @param runtimeExceptionHandler
     * @throws IllegalArgumentException
     *             if the given handler is a <code>null</code> reference or if an
     *             attempt is made to overwrite a registered handler.
     */
    void registerRuntimeExceptionHandler(RuntimeExceptionHandler runtimeExceptionHandler)
            throws IllegalArgumentException;

    /**
     * Returns a reference to a <code>RuntimeExceptionHandler</code> instance, if it
     * has been previously registered. Null is returned if no handler has been
     * previously registered.
     * @return the registered handler, or null
     */
    public RuntimeExceptionHandler getRuntimeExceptionHandler();
}
