package com.tibco.pof.template.impl;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateIterator;

/**
 * The TemplateIteratorImpl represents each iteration of a portion of a
 * template. Callback handlers who wish to issue multiple values to a template
 * should pre-allocate a template iteration for each value by invoking the
 * addIteration method.
 */
public class TemplateIteratorImpl
    extends AbstractSubstitutionElement implements TemplateIterator {
  protected transient ParsedTemplate mIteratorContent;

  public TemplateIteratorImpl(String name, String content) {
    this.mElementName = name;
    this.mElementContent = content;
  }

  public void setIteratorContent(ParsedTemplate p) {
    mIteratorContent = p;
  }

  public Template addIteration() {
    // Each call returns a fresh template from the iterator content, so set iteration values on the
    // one returned.
    return mIteratorContent.getTemplate();
  }

  /**
   * Equal by name to a String or TemplateIterator; any other type, null included, is not
   * equal.
   */
  public boolean equals(Object o) {
    if (o instanceof String) {
      return getName().equals(o);
    }
    else if (o instanceof TemplateIterator) {
      return getName().equals(((TemplateIterator) o).getName());
    }
    else {
      return false;
    }
  }
}
