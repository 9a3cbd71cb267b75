/*
 * Wraps a parsed template as a Template; ParsedStringTemplate.getTemplate builds a new wrapper
 * around itself on each call.
 */
package com.tibco.pof.template.string;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.impl.AbstractTemplate;

/**
 * Implementation of Template
 *
 */
public class StringTemplate extends AbstractTemplate implements Template {
  
  /// Constructor
  public StringTemplate(ParsedTemplate content) {
    mParsedContent = content;
  }
}
