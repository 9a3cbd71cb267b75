/*
 * Contract for shared builder settings: the no-handler display flag read while printing, the
 * registered template parsers, and escape handlers looked up by name.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.escape.EscapeHandler;

import java.util.List;

public interface TemplateBuilder {
  public boolean getDisplayElementContentIfNoHandler();
  public void setDisplayElementContentIfNoHandler(boolean show);
  public void addParser(TemplateParser tp);
  public void removeParser(TemplateParser tp);
  public List getParsers();
  public void addEscapeHandler(EscapeHandler r);
  public void removeEscapeHandler(EscapeHandler r);
  public List getEscapeHandlers();
  public EscapeHandler getEscapeHandler(String name);
}
