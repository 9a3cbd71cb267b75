/*
 * Holds settings shared by parsed templates: the flag that decides whether an unhandled
 * substitution element prints its raw text, an ordered list of parsers, and escape handlers found
 * by name, as ExtendedVariableImpl.wrap does through its template's builder. getParsers returns
 * the live list, while getEscapeHandlers returns a copy.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.escape.EscapeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The AbstractTemplateBuilder implements a partial TemplateBuilder. It
 * provides the following features:</p>
 * <ul><li>Allows TemplateParser implementations to be registered.</li>
 * <li>Allows EscapeHandlers to be added and discovered by name.</li>
 * </ul>
 */
public class AbstractTemplateBuilder implements TemplateBuilder {
  /**
   * False by default, so unhandled elements print nothing.
   */
  protected boolean mDisplay = false;
  protected transient List mParsers = new ArrayList(11);
  protected transient Map mEscapeHandlers = new HashMap();

  public AbstractTemplateBuilder() {
  }

  public boolean getDisplayElementContentIfNoHandler() {
    return mDisplay;
  }

  public void setDisplayElementContentIfNoHandler(boolean show) {
    mDisplay = show;
  }

  public void addParser(TemplateParser tp) {
    mParsers.add(tp);
  }

  public void removeParser(TemplateParser tp) {
    mParsers.remove(tp);
  }

  public List getParsers() {
    return mParsers;
  }

  public void addEscapeHandler(EscapeHandler e) {
    // Keyed by name: a later handler with the same name replaces the earlier one, and removal
    // drops whichever handler holds that name.
    mEscapeHandlers.put(e.getName(), e);
  }

  public void removeEscapeHandler (EscapeHandler e) {
    mEscapeHandlers.remove(e.getName());
  }

  public List getEscapeHandlers() {
    return new ArrayList(mEscapeHandlers.values());
  }

  public EscapeHandler getEscapeHandler(String name) {
    return (EscapeHandler) mEscapeHandlers.get(name);
  }
}
