/*
 * Wraps a Vector of arbitrary objects, nulls included. Changes go through insert and removeAt, and
 * the constructors fill a new Vector: the Vector form takes a shallow clone, the others append
 * element by element.
 */
package com.tibco.sdk.internal;

import java.util.Enumeration;
import java.util.Vector;

/**
 * represents a list of  instances, and provides a way to
 * iterate through them.
 */


public class ObjectList {

  protected Vector items = null;
                          

  public
  ObjectList(Vector v){
    items = (Vector)v.clone();
  }
  
  public ObjectList(ObjectList list){
    this(list.elements());
  }
  
  public ObjectList(Enumeration e) {
    items = new Vector();
    while (e.hasMoreElements()) 
      append(e.nextElement());
  }
  
  public ObjectList(Object[] objects) {
    items = new Vector(objects.length);
    for (int i=0; i<objects.length; i++) 
      append(objects[i]);
  }

  public
  ObjectList(){
    items = new Vector();
  }

  public
  ObjectList(int initCap){
    items = new Vector(initCap);
  }
              

  public 
  int size(){
    return items.size();
  }
  
  public
  void append(Object element){
    insert(items.size(), element);
  }

  public 
  void remove(Object element){
    int pos = indexOf(element);
    if (pos >= 0)
      removeAt(pos);
  }


  public 
  void removeAt(int pos){
    // Negative positions are ignored; get throws first for a position at or past size, before
    // anything is removed.
    if (pos >= 0) {
      get(pos);
      items.removeElementAt(pos);
    }
  }


  public
  void clear(){
    // Removes from the last index down, so the indexes still to be visited stay valid.
    int i = items.size();
    while (i-- > 0)
      removeAt(i);
  }

  public
  void insert(int pos, Object element){
    items.insertElementAt(element, pos);
  }


  public
  int indexOf(Object element) {
    return items.indexOf(element);
  }

  public 
  Object get(int pos){
    return items.elementAt(pos);
  }
   
  /**
   * Any exception from get yields dflt; asking for index 5 on a three-item list returns dflt.
   */
  public
  Object getOrDefault(int idx, Object dflt) {
    try {
      return get(idx);
    }catch (Exception ee) {
      return dflt;
    }
  }
  
  /**
   * The leading get makes a position that is out of range throw before the list changes; the
   * element is then removed and the new one inserted at the same spot.
   */
  public 
  void set(int pos, Object element){
      get(pos);
      removeAt(pos);
      insert(pos, element);
  }

  public
  Enumeration elements(){
    return items.elements();
  }

  /**
   * A null list leaves the array untouched; the array needs at least size() slots or an
   * ArrayIndexOutOfBoundsException follows.
   */
  public static
  void copyInto(ObjectList list, Object[] array){
    if (list == null) 
      return;
    
    int sz = list.size();
    for (int i=0; i<sz; i++){
      array[i] = list.get(i);
    }
  }
 
  /**
   * Yields text such as " [a, b, null]", with a leading space and "null" for null elements.
   */
  public 
  String toString() {
    StringBuffer out = new StringBuffer();
    out.append(" [");
    boolean first = true;
    for (Enumeration e=elements(); e.hasMoreElements(); ) {
      Object obj = e.nextElement();
      if (first) {
        first = false;
      } else {
        out.append(", ");
      }
      if (obj != null)
        out.append(obj.toString());
      else
        out.append("null");
    }
    out.append("]");
    return out.toString();
  }
}
