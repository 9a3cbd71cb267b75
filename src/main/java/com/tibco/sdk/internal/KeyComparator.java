/*
 * Orders Keyed items by their string keys, with a null key placed before any non-null key, and
 * uses that order to build sorted vectors through MSortedVector.
 */
package com.tibco.sdk.internal;

import com.tibco.sdk.tools.MSortedVector;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A simple comparator class for use with a lexicographically sorted list of {@link 
 * com.tibco.sdk.internal.KeyComparator.Keyed Keyed} items.
 */
public class KeyComparator implements MSortedVector.Compare {

  public interface Keyed {
    String getKey();
  }

  public boolean lessThan(Object o1, Object o2) {
    String k1 = ((Keyed)o1).getKey();
    String k2 = ((Keyed)o2).getKey();
    // Two null keys are not less than each other, though lessThanOrEqual returns true for them.
    if (k1 == null) {
      return (k2 != null);
    } else if (k2 == null) {
      return false;
    } else {
      return k1.compareTo(k2) < 0;
    }
  }

  public boolean lessThanOrEqual(Object o1, Object o2) {
    String k1 = ((Keyed)o1).getKey();
    String k2 = ((Keyed)o2).getKey();
    if (k1 == null) {
      return true;
    } else if (k2 == null) {
      return false;
    } else {
      return k1.compareTo(k2) <= 0;
    }
  }


  /**
   * Adds every element to an MSortedVector using the shared INSTANCE and sorts once at the end;
   * elements are cast to Keyed when compared.
   */
  public static Vector sortedVector(Enumeration items) {
    MSortedVector v = new MSortedVector(INSTANCE);
    while (items.hasMoreElements()) {
      v.addElement(items.nextElement());
    }
    v.sort();
    return v;
  }

  static KeyComparator INSTANCE = new KeyComparator();
}
