/*
 * IteratorParser creates one per begin tag, with the text between prefix and suffix as its name.
 */
package com.tibco.pof.template.string;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.impl.TemplateIteratorImpl;

/**
 * Implementation of TemplateIterator
 *
 */
public class StringTemplateIterator extends TemplateIteratorImpl {

  ///  Constructor
  public StringTemplateIterator(String name, String declaration) {
    super(name, declaration);
  }
  
  /**
   * Returns the iterator body, so IteratorParser can append nested iterators and parse body text
   * into it.
   */
  ParsedTemplate getParsedTemplate() {
    return mIteratorContent;
  }
}
