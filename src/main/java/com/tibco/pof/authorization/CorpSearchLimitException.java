/*
 * Signals a corporate search that hit its size limit; the class name, limit, cause and optional
 * locale go straight to SearchLimitException.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.SearchLimitException;

import java.util.Locale;

public class CorpSearchLimitException
extends SearchLimitException {
  
  protected int mSearchLimit;
  
  public CorpSearchLimitException(String className, int limit, Exception e) {
    super(className, limit, e);
  }

  public CorpSearchLimitException(Locale locale, String className, int limit, Exception e) {
    super(locale, className, limit, e);
  }
 }
