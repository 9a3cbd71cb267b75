package com.tibco.sdk.internal;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides an abstract base class for a registry
 * of named items.
 * <br>It stores an arbitrary type of object associated
 * with a string name. it doesn't enforce a type
 * on the Objects that it holds.
 * NamedRegistry is implemented as a {@link Hashtable}.
 */

public abstract
class NamedRegistry {

  /**
   * Hashtable rejects null names and values, so register and lookup throw on null.
   */
  Hashtable entries = new Hashtable(19);

  protected
  NamedRegistry() {}

  /**
   * Retrieves an item by name, if the retrieved item
   * matches the specified class.
   */
  public
  Object lookup(String name, Class outputClass) {
    Object obj = entries.get(name);
    // A null outputClass skips the type check; an item of the wrong type reads as absent.
    if ((obj == null) || (outputClass != null && !outputClass.isInstance(obj)))
      return null;
    else
      return obj;
  }

  /**
   * attempt to register the specified item
   * with the specified name in this registry;
   * returns false if an item with the same name
   * already exists, and does not overwrite the
   * old item in this case.
   */
  public
  boolean  register(String name, Object item) {
    // A name that is already registered keeps its first item, and the call returns false.
    if (lookup(name, null) != null)
      return false;
    entries.put(name, item);
    return true;
  }

  /**
   * Removes an item from the registry.
   */
  public
  Object remove(String name) {
    return entries.remove(name);
  }

  /**
   * Removes an item as long as the association between this
   * item and the specified name still exists. If this has
   * occured, this Object is returned.
   */
  protected
  Object removeIfSame(String key, Object item) {
    // Compares by identity, so an equal but different item at the same key is left in place.
    Object oldItem = lookup(key, null);
    if (oldItem == null)
      return null;
    else if (oldItem != item)
      return null;
    return remove(key);
  }

  /**
   * Returns a list of the registered item names.
   */
  public
  Enumeration keys() {
    return entries.keys();
  }

  /**
   * Returns a list of the registered items values.
   */
  public
  Enumeration values() {
    return entries.elements();
  }

  public
  void clear() {
     // A new table is created rather than the old one cleared, so enumerations already handed out
     // keep the old entries.
     entries = new Hashtable(19);
  }

  public
  void destroy() {
    clear();
  }
}
