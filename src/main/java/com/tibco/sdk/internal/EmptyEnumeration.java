/*
 * A single shared enumeration that never has elements; nextElement returns null instead of
 * throwing.
 */
package com.tibco.sdk.internal;

import java.util.Enumeration;

/**
 * An enumeration that has no elements.
 */
public class EmptyEnumeration implements Enumeration {
  private static EmptyEnumeration INSTANCE = new EmptyEnumeration();
  
  public static EmptyEnumeration
  getInstance() {
    return INSTANCE;
  }
  
  public boolean hasMoreElements(){
    return false;
  }
  
  public Object nextElement(){
    return null;
  }
}
