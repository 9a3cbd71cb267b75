/*
 * Writes object fields into repository Assoc trees. serialize starts a fresh context stack holding
 * the caller's PropertyContext, places a new root Assoc in it and dispatches on the context's
 * type. The property setters and write methods overridden here put text values into the Assoc of
 * the top context. Nested values go through serializeInContext, which pushes a context carrying a
 * child Assoc and an indexed path. When dispatch returns, the root Assoc is stored at "/" in the
 * current properties. Types not listed by this writer go to the child registered under that name.
 */
package com.tibco.sdk.serializer;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.properties.RepoPropertiesRegistry;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Writes object data to a Repository Assoc.
 * <p>
 * Fields are represented as Assoc keys. Non-scalar field objects are
 * represented by child Assocs appended to fields of the parent Assoc.
  */
public abstract class AssocWriter extends BaseDeserializer {

  /**
   * The current Assoc lives in the top context's sourceName field, so it changes whenever a
   * context is pushed or popped.
   */
  protected Assoc currentAssoc() {
    return (Assoc) ((PropertyContext) contextStack.peek()).sourceName;
  }

  /**
   * Serialize an object to a hierarchy of Assocs.
   * (This is the reverse of deserialize.)
   * The assoc can be initially empty.
   */
  protected synchronized void serializeInContext(
    Object obj,
    String type,
    String pathPrefix,
    Assoc assoc)
    throws MException {

    MProperties props = getCurrentProperties();
    // The child context shares the parent's properties but has its own path prefix; the pop
    // afterwards restores the parent's Assoc.
    contextStack.push(new PropertyContext(props, type, pathPrefix, null));
    setCurrentAssoc(assoc);
    dispatch(type, obj);
    contextStack.pop();
  }

 /**
  * Serialize a hierarchy of Java objects to a Repository assoc.
  * (This is the reverse of deserialize.)
  *
  * @param obj an object to be serialized to a new node
  * @param contextObject MPropertyContext
  * @exception MException
  */
  @Override
  public synchronized void serialize(Object obj, Object contextObject)
    throws MException {

    if (! (contextObject instanceof PropertyContext)) {
      throw new MException("AESDKJ-0408",
                                    contextObject.getClass().toString(),
                                    "MPropertyContext");
    }

    PropertyContext contextProperties = (PropertyContext) contextObject;

    String typeName = contextProperties.getType();
    if (!isSupported(typeName)) {
      throw new MException("AESDKJ-0405", typeName);
    }

    // Only names this writer lists itself are written here. Other supported names are handed to
    // the child that addChild registered for them.
    if (knownNames.contains(typeName)) {
      // The stack exists only during this call, so helpers that peek at it work only while
      // serialize is running.
      contextStack = new Stack();
      contextStack.push(contextProperties);

      setCurrentAssoc(new Assoc());
      dispatch(getCurrentKey(), obj);
      // The root Assoc is stored at the top of the properties only after every nested write has
      // finished.
      getCurrentProperties().set("/", currentAssoc());
      contextStack.pop();
      contextStack = null;

    } else {
      Object child = childrenByName.get(typeName);
      if (child != null) {
        ((BaseDeserializer) child).serialize(obj, contextObject);
      }
    }
  }

  @Override
  protected void setBooleanProperty(String key, boolean value)
    throws MException {
    Assoc currentAssoc = currentAssoc();
    String stringValue = "false";
    // Booleans are stored as the text "true" or "false".
    if (value == true) stringValue = "true";
    currentAssoc.put(key,stringValue);
  }

  protected void setCurrentAssoc(Assoc newAssoc) {
    ((PropertyContext) contextStack.peek()).sourceName = newAssoc;
  }

  @Override
  protected void setGlobalNameProperty(String key, GlobalName value)
    throws MException {
    RepoPropertiesRegistry registry = (RepoPropertiesRegistry)(getCurrentProperties().getRegistry());

    Assoc currentAssoc = currentAssoc();

    // If getNode throws for any reason, the name is treated as unresolved and an empty Assoc is
    // created under it. Only a failure of that creation is reported, wrapped as AESDKJ-0439.
    try {
      registry.getNode(value);
    }
    catch (Exception ex) {
      try {
        // this name does not resolve, so define a node to use when fetching it.
        registry.getClient().createObject(value, new Assoc());
      }
      catch (Exception ex2) {
        throw new MNestedException("AESDKJ-0439", ex2);
      }
    }
    currentAssoc.put(key, value);
  }

  @Override
  protected void setIntProperty(String key, int value)
    throws MException {
    Assoc currentAssoc = currentAssoc();
    String stringValue = Integer.toString(value);
    currentAssoc.put(key, stringValue);
  }

  @Override
  protected void setStringProperty(String key, String value)
    throws MException {
    Assoc currentAssoc = currentAssoc();
    currentAssoc.put(key, value);
  }

  @Override
  protected void writeEnumeration(Enumeration values,
                                     String key,
                                     String objectType)
    throws MException {

    // Each element gets a new child Assoc appended under objectType and a path of the form
    // prefix/objectType|index. With prefix /a and type b, the third element's path is /a/b|2. Each
    // element is serialized with key as its type.
    StringBuffer path = new StringBuffer(getCurrentPath());
    path.append('/');
    path.append(objectType);
    int index = 0;

    Assoc currentAssoc = currentAssoc();
    Assoc child = null;

    while (values.hasMoreElements()) {
      child = new Assoc();
      currentAssoc.append(objectType, child);
      StringBuffer sb = new StringBuffer();
      sb.append(path.toString());
      sb.append('|');
      sb.append(Integer.toString(index));

      serializeInContext(values.nextElement(),
                              key,
                              sb.toString(),
                              child);
      index = index + 1;
    }
  }

  @Override
  protected void writeIndexed(Object value,
                                 String objectType,
                                 String path, int index)
    throws MException {

    // Unlike writeEnumeration, the path uses the given path name rather than the type, and the
    // caller supplies the index. Under /a, path p with index 4 gives /a/p|4, and the child Assoc
    // is appended under p.
    StringBuffer objPath = new StringBuffer(getCurrentPath());
    objPath.append('/');
    objPath.append(path);
    objPath.append('|');
    objPath.append(Integer.toString(index));

    Assoc currentAssoc = currentAssoc();
    Assoc child = null;

    child = new Assoc();
    currentAssoc.append(path, child);
    StringBuffer sb = new StringBuffer();

    serializeInContext(value,
                            objectType,
                            objPath.toString(),
                            child);
  }

}
