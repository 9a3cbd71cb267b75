/*
 * Presents a tracked view of a caller-supplied original list and keeps both lists aligned index
 * for index. The constructor edits the original in place, removing duplicates and any element the
 * Tracker cannot map. After that, reads come from the tracked list, and each add, remove or set is
 * applied at the same index in both lists, using Tracker.getOriginal to map back.
 */
package com.tibco.pof.authorization.impl;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackingList extends AbstractList
{
  private List original;
  private List tracked;
  private Tracker tracker;

  public TrackingList(List original, Tracker tracker)
  {
     tracked = new ArrayList();
     // The HashMap acts as a seen-set. Duplicates and unmapped elements are removed through the
     // iterator, so the original list must support Iterator.remove. Example: original [a, b, a, c]
     // where c has no tracked match becomes [a, b], and tracked becomes [ta, tb].
     Map dupped = new HashMap();
     this.original = original;
     this.tracker = tracker;
     for (Iterator i = this.original.iterator();i.hasNext();) {
       Object element = i.next();
       if (dupped.containsKey(element))
         i.remove();
       else {
         dupped.put(element, null);
         Object mt = tracker.getTracked(element);
         if (mt != null)
           tracked.add(mt);
         else
           i.remove();
       }
     }
  }

  public String toString() {
    return tracked.toString();
  }

  public Object get(int index)
  {
    return tracked.get(index);
  }

  public int size()
  {
    return tracked.size();
  }

  public void add(int index, Object element)
  {
    tracked.add(index, element);
    original.add(index, tracker.getOriginal(element));
  }

  public Object remove(int index)
  {
    Object result = tracked.remove( index);
    original.remove(index);
    return result;
  }

   public Object set(int index, Object element) {
    Object oldElement = tracked.set(index, element);
    original.set(index, tracker.getOriginal(element));
    return oldElement;
  }

  /**
   * Hashing and equality follow only the tracked list, so a plain List holding the same tracked
   * elements compares equal.
   */
  public int hashCode() {
    return tracked.hashCode();
  }

  public boolean equals(Object o) {
    return tracked.equals(o);
  }

}
