/*
 * Holds the state shared by readers and writers: the names a serializer handles itself, its child
 * serializers indexed by the names they handle, and a stack of PropertyContext objects. The top of
 * that stack gives the current properties, path, type and full name. The accessors peek at the
 * stack, so they need it to be non-empty.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Common root for serializer classes.
 *
 */

public abstract class SerializerBase {

  protected Vector knownNames = new Vector();
  protected Vector children = new Vector();
  protected Hashtable childrenByName = new Hashtable(5);
  protected Stack contextStack;

  @Override
  protected void finalize() throws Throwable {
    childrenByName.clear();
    children.removeAllElements();
    knownNames = null;
  }

  protected String getCurrentName() {
    return ( (PropertyContext) contextStack.peek()).getFullName();
  }

  protected MProperties getCurrentProperties() {
    return ( (PropertyContext) contextStack.peek()).getProperties();
  }

  protected String getCurrentPath() {
    return ( (PropertyContext) contextStack.peek()).getPrefix();
  }

  protected String getCurrentKey() {
    return ( (PropertyContext) contextStack.peek()).getType();
  }

  protected Enumeration getChildNames() {
    return knownNames.elements();
  }

  /**
   * A name is supported when it is listed directly or when a child owns it.
   */
  protected boolean isSupported(String key) throws MException {
    if (knownNames.contains(key)) {
      return true;
    } else {
      Object obj = childrenByName.get(key);
      return (obj != null);
    }
  }

  protected void throwWithContext(MException ex) throws
      MException {
    ex.appendMessage("<<< context: ");
    ex.appendMessage(this.toString());
    throw ex;
  }

  protected void throwWithMessage(String id, String method) throws
      MException {
    StringBuffer sb = new StringBuffer(method);
    sb.append(" <<< context: ");
    sb.append(this.toString());
    throw new MException(id, sb.toString());
  }

  /**
   * The first child to claim a name keeps it. A later child listing the same name is still added
   * to children but is not reached by that name.
   */
  protected void addChild(SerializerBase child) {
    if (child == null)
      return;
    children.addElement(child);
    for (Enumeration en = child.getChildNames(); en.hasMoreElements(); ) {
      String name = (String) en.nextElement();
      if (childrenByName.get(name) == null) {
        childrenByName.put(name, child);
      }
    }
  }

  /**
   * This needs a non-empty stack. It gives the properties path followed by the current prefix,
   * which is the context text that throwWithContext appends.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getCurrentProperties().getPath());
    sb.append(getCurrentPath());
    return sb.toString();
  }
}
