/*
 * Renders a parsed template by walking its element list and printing each element, resolving
 * substitution elements through an ordered list of callback handlers. Values given to setVariable
 * and setIterator go into a default handler placed at index 0 of that list, so it is asked before
 * handlers registered through registerCallbackHandler. When no local handler yields a value, the
 * lookup moves to the parent template but keeps passing the original template as "foreign", which
 * becomes the parent of any nested printable template. Handler runtime exceptions go to the
 * nearest RuntimeExceptionHandler up the parent chain, or are rethrown if none is registered.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.RuntimeExceptionHandler;
import com.tibco.pof.template.SubstitutionElement;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateCallbackHandler;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.TemplateVariable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AbstractTemplate implementation provides a partial template
 * implementation for callback handler registration and builds the printable
 * representation by merging the registered callback handler data with the
 * template text. This class itself is not coupled to any specific parsing
 * strategy, but generically provides the means to traverse the contents of a
 * template and apply the results of callback handlers to each element in the
 * template.
 *
 * @see com.tibco.pof.template.Template
 */
public abstract class AbstractTemplate implements Template, PrintableTemplate {
  /**
   * Tried from index 0 onward. registerCallbackHandlers swaps in the caller's list, so values
   * already set through setVariable are lost unless that list holds the default handler at index
   * 0.
   */
  protected transient List mHandlers = new ArrayList(11);
  /**
   * Fallback for handler lookup and exception handling; tryCallbackHandlers casts it to
   * PrintableTemplate, so a parent must implement both interfaces.
   */
  protected transient Template mParent = null;
  /**
   * Source of elements, variables and iterators; nothing here assigns it, so it must be set before
   * any getter or print call, or those calls fail on null.
   */
  protected transient ParsedTemplate mParsedContent = null;
  /**
   * At most one per template; registerRuntimeExceptionHandler refuses a second.
   */
  protected transient RuntimeExceptionHandler mThrowableHandler = null;

  public Iterator getIteratorNames() {
    return getParsedTemplate().getIteratorNames();
  }

  public Template getParentTemplate() {
    return mParent;
  }

  public void setParentTemplate(Template parent) {
    mParent = parent;
  }

  /**
   * The default TemplateCallbackHandler is used to directly supply data to
   * TemplateVariables and TemplateIterators via a set(elem, data) method
   * interface. This handler stores the elements to data mapping and supplies
   * the data via the handle(elem) method.
   */
  private class DefaultTemplateCallbackHandler implements TemplateCallbackHandler
  {
    /**
     * Both maps are keyed by element name, not by element identity, so elements sharing a name
     * share one value.
     */
    Map
        mVariables = new HashMap(),
        mIterators = new HashMap();

    public void set(TemplateVariable var, Printable v) {
      mVariables.put(var.getName(), v);
    }

    public void set(TemplateIterator iter, List lv) {
      mIterators.put(iter.getName(), lv);
    }

    /**
     * Resolves a TemplateVariable substitution to a Printable value.
     * @param var The template variable to be resolved.
     * @return Printable The resolved value.
     */
    public Printable handle(TemplateVariable var) {
      // Null for a name never set, which tells tryCallbackHandlers to move on to the next handler.
      return (Printable) mVariables.get(var.getName());
    }

    /**
     *
     * @param iter The template iterator to be resolved.
     * @return List The resolved value of this iterator. The list contains an element
     * for each relevant template embedded within this iterator.
     *
     * S.e. given the following template:
     * 
     * &lt;A/&gt;Hello, World!&lt;B&gt; &lt;!--$TEST --&gt;Testing &lt;!--$READ --&gt; hello &lt;/B&gt;
     *
     * the TemplateIterator &lt;!--$TEST --&gt; would correspond to an ArrayList that
     * contains the parsed templates for the following elements: "Testing" and
     * " hello ".
     */
    @SuppressWarnings("unchecked")
    public List handle(TemplateIterator iter) {
      // Lists whose entries are TemplateList come from TemplateIteratorList.addIteration, which
      // holds one template per same-named iterator.
      List l = (List) mIterators.get(iter.getName());
      if (l == null) {
        return null;
      }

      if (l.size() == 0) {
        return l;
      }

      // Only the first entry is checked, so a list must hold TemplateList entries throughout or
      // not at all.
      if (!(l.get(0) instanceof TemplateList)) {
        return l;
      }
      
      List elems = null;
      int iterSize = l.size();
      // Ends as the index of iter among same-named iterators in element order. With elements [X,
      // text, X] and iter the second X, the counter goes -1, 0, 1 and then breaks, so each
      // TemplateList yields get(1).
      int embeddedSize = -1;
      elems = getParsedTemplate().getElements();

      for (int i = 0; i < elems.size(); ++i) {
        Object o = elems.get(i);
        if (o instanceof TemplateIterator) {
          if (((TemplateIterator) o).getName().equals(iter.getName())) {
            ++embeddedSize;
          }
          // Identity match stops counting at iter itself; name equality alone would count later
          // same-named iterators too.
          if (o == iter) {
            break;
          }
        }
      }
      // Stays -1 only when no iterator with this name appears in the parsed template at all.
      if (embeddedSize == -1) {
        throw new IllegalArgumentException(
            "Could not find template iterator " + iter +
            " in parsed template");
      }

      // One value per iteration, each being iter's own slice of that iteration's TemplateList.
      List values = new ArrayList(iterSize);
      for (int i = 0; i < iterSize; ++i) {
        values.add(((TemplateList) l.get(i)).get(embeddedSize));
      }

      return values;
    }

    /**
     * Only variable values are checked; iterator lists set here are not consulted.
     */
    public boolean requiresWriter() {
      // if any of the variables being set require a writer, then this handler
      // requires a writer.
      Iterator i = mVariables.values().iterator();
      while (i.hasNext()) {
        if (((Printable)i.next()).requiresWriter()) {
          return true;
        }
      }
      return false;
    }
  }
  /**
   * Creates the handler when the list is empty, reuses it when it is already at index 0, and
   * otherwise inserts a new one ahead of registered handlers so directly set values win.
   */
  private DefaultTemplateCallbackHandler getDefaultTemplateCallbackHandler() {
    if (mHandlers.size() == 0) {
      DefaultTemplateCallbackHandler t = new DefaultTemplateCallbackHandler();
      mHandlers.add(t);
      return t;
    }
    else if (mHandlers.get(0) instanceof DefaultTemplateCallbackHandler) {
      // [0] is the default handler.
      return (DefaultTemplateCallbackHandler) mHandlers.get(0);
    }
    else {
      DefaultTemplateCallbackHandler t = new DefaultTemplateCallbackHandler();
      mHandlers.add(0, t);
      return t;
    }
  }

  public Iterator getVariableNames() {
    return getParsedTemplate().getVariableNames();
  }

  public Iterator getVariableNames(String regexp) {
    return getParsedTemplate().getVariableNames(regexp);
  }

  /**
   * Names absent from the parsed template are silently ignored.
   */
  public void setVariable(String name, Printable v) {
    TemplateVariable var = getVariable(name);

    if (var == null) {
      return;
    }

    getDefaultTemplateCallbackHandler().set(var, v);
  }

  public void setVariable(String name, String s) {
    setVariable(name, (Printable)new PrintableString(s));
  }

  public void setVariable(String name, int i) {
    setVariable(name, "" + i);
  }

  public void setVariable(String name, boolean b) {
    setVariable(name, "" + b);
  }

  public void setVariable(String name, Boolean b) {
    // String concatenation turns a null Boolean into the text "null" rather than failing.
    setVariable(name, "" + b);
  }

  public void setVariable(String name, Integer i) {
    // As with Boolean, a null Integer is set as the text "null".
    setVariable(name, "" + i);
  }

  public boolean tryCallbackHandlers(SubstitutionElement e, Writer w)
      throws IOException {
    return tryCallbackHandlers(e, this, w);
  }

  @SuppressWarnings("unchecked")
  public boolean tryCallbackHandlers(SubstitutionElement e, Template foreign, Writer w)
      throws IOException {
    // The first handler returning non-null wins; later handlers and the parent are not asked.
    int sz = getCallbackHandlers().size();
    for (int i = 0; i < sz; ++i) {
      TemplateCallbackHandler handler =
        (TemplateCallbackHandler) getCallbackHandlers().get(i);
      Printable v = null;

      if (e instanceof TemplateVariable) {
        try {
          v = handler.handle((TemplateVariable) e);
          if (v == null) {
            continue;
          }
          if (v instanceof PrintableTemplate) {
            ((PrintableTemplate) v).setParentTemplate(foreign);
          }
          ((TemplateVariableInternal) e).wrap(v).print(w);
          return true;
        } catch (RuntimeException ex) {
          // If the exception handler returns normally, the loop goes on to the next handler.
          handleRuntimeException(ex, this, e);
        }
      }
      else if (e instanceof TemplateIterator) {
        try {
          List l = handler.handle((TemplateIterator)e);
          if (l == null) {
            continue;
          }
          int lsize = l.size();
          // An empty list prints nothing yet still counts as handled, so the parent is not asked.
          for (int j = 0; j < lsize; ++j) {
            Printable p = (Printable) l.get(j);
            if (p instanceof PrintableTemplate) {
              ((PrintableTemplate) p).setParentTemplate(foreign);
            }
            p.print(w);
          }
          return true;
        } catch (RuntimeException ex) {
          handleRuntimeException(ex, this, e);
        }
      }
    }
    // Reached only when every local handler declined or failed; foreign is passed on unchanged.
    if (getParentTemplate() != null) {
      // Perhaps the parent knows what to do.  
      return ((PrintableTemplate) getParentTemplate()).tryCallbackHandlers(
          e, foreign, w);
    }
    return false;
  }
  
  /**
   * Climbs from t to the first template with a registered handler; with none anywhere, the
   * original exception is rethrown and printing stops.
   */
  private void handleRuntimeException(
      RuntimeException ex, Template t, SubstitutionElement e) {
    RuntimeExceptionHandler h = t.getRuntimeExceptionHandler();
    if (h != null) {
      h.onRuntimeException(ex, t, e);
    }
    else if (t instanceof PrintableTemplate &&
             ((PrintableTemplate) t).getParentTemplate() != null) {
      handleRuntimeException(ex, ((PrintableTemplate) t).getParentTemplate(), e);
    }
    else {
      throw ex;
    }
  }

  public boolean tryCallbackHandlers(SubstitutionElement e, OutputStream o,
                                    String enc) throws IOException {
    return tryCallbackHandlers(e, this, o, enc);
  }

  @SuppressWarnings("unchecked")
  public boolean tryCallbackHandlers(
      SubstitutionElement e, Template foreign, OutputStream o, String enc)
      throws IOException {
    // Same resolution order as the Writer variant, printing to a byte stream in the given
    // encoding.
    int sz = getCallbackHandlers().size();
    for (int i = 0; i < sz; ++i) {
      TemplateCallbackHandler handler =
          (TemplateCallbackHandler) getCallbackHandlers().get(i);
      Printable v = null;

      if (e instanceof TemplateVariable) {
        try {
          v = handler.handle((TemplateVariable) e);
          if (v != null) {
            if (v instanceof PrintableTemplate) {
              ((PrintableTemplate) v).setParentTemplate(foreign);
            }
            ((TemplateVariableInternal) e).wrap(v).print(o, enc);
            return true;
          }
        } catch (RuntimeException ex) {
          handleRuntimeException(ex, this, e);
        }
      }
      else if (e instanceof TemplateIterator) {
        try {
          List l = handler.handle((TemplateIterator) e);
          if (l == null) {
            continue;
          }
          int lsize = l.size();
          for (int j = 0; j < lsize; ++j) {
            Printable p = (Printable) l.get(j);
            if (p instanceof PrintableTemplate) {
              ((PrintableTemplate) p).setParentTemplate(foreign);
            }
            p.print(o, enc);
          }
          return true;
        } catch (RuntimeException ex) {
          handleRuntimeException(ex, this, e);
        }
      }
    }
    if (getParentTemplate() != null) {
      // Perhaps the parent knows what to do.
      return ((PrintableTemplate) getParentTemplate()).tryCallbackHandlers(
          e, foreign, o, enc);
    }
    return false;
  }

  public ParsedTemplate getParsedTemplate() {
    return mParsedContent;
  }

  /**
   * The list is kept by reference, so later registrations and default-handler insertion change the
   * caller's list too.
   */
  public void registerCallbackHandlers(List handlerList) {
    mHandlers = handlerList;
  }

  public void registerCallbackHandler(TemplateCallbackHandler handler) {
    mHandlers.add(handler);
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getCallbackHandlers() {
    return mHandlers;
  }

  public void unregisterCallbackHandler(TemplateCallbackHandler handler) {
    mHandlers.remove(handler);
  }

  /**
   * Renders through print(Writer); an IOException becomes the returned text instead of
   * propagating.
   */
  public String toString() {
    StringWriter s;
    try {
      s = new StringWriter();
      this.print(s);
      return s.toString();
    } catch (IOException ex) {
      return ex.toString();
    }
  }

  /**
   * Printable elements, typically static text, are checked first and printed as they are;
   * substitution elements go through the handlers.
   */
  private void printHelper(List elements, Writer w) throws IOException {
    int sz = elements.size();

    for (int i = 0; i < sz; ++i) {
      Object o = elements.get(i);

      if (o instanceof Printable) {
        ((Printable) o).print(w);
      }
      else if (o instanceof TemplateIterator) {
        if (!tryCallbackHandlers((TemplateIterator) o, w)) {
          // An iterator without a handler prints nothing.
        }
      }
      else if (o instanceof SubstitutionElement)  {
        // The builder flag is read only when no handler printed anything; when it is set, the
        // element's own text is printed in place of a value.
        if (!tryCallbackHandlers((SubstitutionElement) o, w) &&
            getParsedTemplate().getTemplateBuilder()
                .getDisplayElementContentIfNoHandler()) {
          new PrintableString(o.toString()).print(w);
        }
      }
      else {
        // Any other element type stops rendering with an exception.
        throw new IllegalArgumentException(
            "Unrecognized template element of class " + o.getClass().getName());
      }
    }
  }

  /**
   * There is no separate iterator branch here, so an unhandled iterator takes the
   * SubstitutionElement branch and, with the display flag on, prints its own text.
   */
  private void printHelper(List elements, OutputStream o, String enc)
      throws IOException {
    int sz = elements.size();

    for (int i = 0; i < sz; ++i) {
      Object e = elements.get(i);

      if (e instanceof Printable) {
        ((Printable) e).print(o, enc);
      }
      else if (e instanceof SubstitutionElement) {
        if (!tryCallbackHandlers((SubstitutionElement) e, o, enc) &&
            getParsedTemplate().getTemplateBuilder()
                .getDisplayElementContentIfNoHandler()) {
          new PrintableString(e.toString()).print(o, enc);
        }
      }
      else {
        throw new IllegalArgumentException(
            "Unrecognized template element of class " + e.getClass().getName());
      }
    }
  }

  // --------------------------------------------------------------------------
  // As a Printable...
  // --------------------------------------------------------------------------

  public void print(Writer w) throws IOException {
    printHelper(getParsedTemplate().getElements(), w);
  }

  public void print(OutputStream o) throws IOException {
    print(o, PrintableString.getDefaultEncoding());
  }

  public void print(OutputStream o, String encoding) throws IOException {
    printHelper(getParsedTemplate().getElements(), o, encoding);
  }

  /**
   * Asks only the default handler; handlers registered separately are not consulted.
   */
  public boolean requiresWriter() {
    return getDefaultTemplateCallbackHandler().requiresWriter();
  }

  // --------------------------------------------------------------------------

  public TemplateVariable getVariable(String name) {
    return getParsedTemplate().getVariable(name);
  }

  public TemplateIterator getIterator(String name) {
    return getParsedTemplate().getIterator(name);
  }

  public List getElements() {
    return getParsedTemplate().getElements();
  }

  /**
   * A null iterator, as getIterator returns for an unknown name, is ignored.
   */
  public void setIterator(TemplateIterator iter, List l) {
    if (iter == null) {
      return;
    }

    getDefaultTemplateCallbackHandler().set(iter, l);
  }

  /**
   * Always false, so ExtendedVariableImpl.wrap never swaps a default in for a template value.
   */
  public boolean isEmpty() {
    return false;
  }

  /**
   * A second call throws even with the same handler; registering null leaves the slot open.
   */
  public void registerRuntimeExceptionHandler(
      RuntimeExceptionHandler handler) throws IllegalArgumentException {
    if (mThrowableHandler != null) {
      throw new IllegalArgumentException(
          "Cannot register more than one RuntimeExceptionHandler");
    }
    mThrowableHandler = handler;
  }

  public RuntimeExceptionHandler getRuntimeExceptionHandler() {
    return mThrowableHandler;
  }
}
