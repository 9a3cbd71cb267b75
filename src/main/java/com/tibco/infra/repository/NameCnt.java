package com.tibco.infra.repository;

/**
   Auxillary class to associate a count with a global name so we can count
   repeated global names in reference paths.
 */

/* package */
final class NameCnt {

  /**
   * Field-level access lets package code change the count in place.
   */
  String name;
  int cnt;

  /**
     Create a new <code>NameCnt</code> object with given name and number
     of occurrences.
     @param name global name
     @param cnt number of occurrences
   */
  protected NameCnt(String name, int cnt) {
    this.name = name;
    this.cnt = cnt;
  }

  /**
   * Names compare by reference, not content, so equal strings that are not the same object are
   * unequal; hashCode is not overridden to match.
   */
  public boolean equals(Object obj) {
    if (obj instanceof NameCnt)
      return name == ((NameCnt) obj).name && cnt == ((NameCnt) obj).cnt;
    
    return false;
  }
  

}
