package com.tibco.pof.template.impl;

import com.tibco.pof.template.Printable;
import com.tibco.pof.template.SubstitutionElement;
import com.tibco.pof.template.Template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An interface used by implementation classes to make each specific
 * implementation conforms to a basic contract so that templates can operate
 * together.
 *
 * @see com.tibco.pof.template.Printable
 */
public interface PrintableTemplate extends Printable {
  /**
   * The parent is where lookups go when local callback handlers decline an element.
   */
  public Template getParentTemplate();
  public void setParentTemplate(Template parent);
  /**
   * Each returns true when some handler, here or in a parent, printed the element.
   */
  public boolean tryCallbackHandlers(SubstitutionElement e, Writer w)
      throws IOException;
  public boolean tryCallbackHandlers(
      SubstitutionElement e, Template foreign, Writer w)
      throws IOException;
  public boolean tryCallbackHandlers(SubstitutionElement e, OutputStream o,
                                     String enc) throws IOException;
  public boolean tryCallbackHandlers(
      SubstitutionElement e, Template foreign, OutputStream o, String enc)
      throws IOException;
}
