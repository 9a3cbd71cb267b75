package com.tibco.sdk.internal;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Allows an <CODE>Iterator</CODE> to be used in contexts that require an <CODE>Enumeration</CODE>.
 *
 */
public class IteratorEnumeration implements Enumeration {

  /**
   * The wrapped iterator is used directly, so exhausting this enumeration also exhausts it.
   */
  Iterator iterator;
  
  public IteratorEnumeration(Iterator iter) {
    iterator = iter;
  }
  public boolean 
  hasMoreElements() {
    return iterator.hasNext();
  }

  public Object
  nextElement() {
    return iterator.next();
  }
}
