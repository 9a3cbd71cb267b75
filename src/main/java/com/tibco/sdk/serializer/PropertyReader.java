/*
 * Reads objects out of an MProperties tree by path. read checks the PropertyContext's type,
 * creates a fresh context stack for names this reader lists and calls readSubObject. readSubObject
 * forwards either to a registered child reader or to the subclass's readAnySupportedType. Nested
 * content is read through readChild, which pushes a context with a longer path prefix, reads it
 * and then pops. Field paths are built as prefix/key, and list elements as prefix/key|index.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;

import java.util.Stack;

public abstract class PropertyReader extends SerializerBase implements ObjectReader {

  static final char PATH_SEPARATOR = '/';
  static final char INDEX_SEPARATOR = '|';   

  public synchronized Object read(Object sourceObject) throws MException {
    if (!(sourceObject instanceof PropertyContext)) {
      throw new MException("AESDKJ-0408", 
                                    sourceObject.getClass().toString(),
                                    "MPropertyContext");
    }

    PropertyContext contextProperties = (PropertyContext) sourceObject;

    String typeName = contextProperties.getType();
    if (!isSupported(typeName)) {
      throw new MException("AESDKJ-0405", typeName);
    }

    Object result = null;

    // The stack exists only while this branch runs, so nested reads through readChild must happen
    // inside it.
    if (knownNames.contains(typeName)) {
      contextStack = new Stack();
      contextStack.push(contextProperties);
      result = readSubObject(getCurrentKey());
      contextStack.pop();
      contextStack = null;
    } else {
      Object child = childrenByName.get(typeName);
      if (child != null) {
        // The child gets the same context unchanged and builds its own stack.
        result = ((PropertyReader) child).read(sourceObject);
      }
    }
    return result;
  }

  /**
   * A missing or unreadable key yields defaultValue. Any stored text other than "true", in any
   * letter case, reads as false.
   */
  protected boolean getBoolean(String key, boolean defaultValue) {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    String name = null;

    try {
      name = (String) getCurrentProperties().get(fullName.toString());
    } catch (Exception  e) {
    }

    if (name != null)
      return name.equalsIgnoreCase("true");
    else
      return defaultValue;
  }

  /**
   * An absent key gives defaultValue. A value that is present but does not parse as an int gives
   * 0, because value keeps its initial 0.
   */
  protected int getInt(String key, int defaultValue) {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    String valueString = null;
    int value = 0;
    try {
      valueString = (String) getCurrentProperties().get(fullName.toString());
      value = Integer.parseInt(valueString);
    }
    catch (Exception ex) {
    }

    if (valueString != null)
      return value;
    else
      return defaultValue;
  }

  /**
   * A value that is not a String fails the cast, the exception is caught, and the default is
   * returned.
   */
  protected String getString(String key, String defaultValue) {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    String name = null;

    try {
      name = (String) getCurrentProperties().get(fullName.toString());
    } catch (Exception  e) {
    }

    if (name != null)
      return name;
    else
      return defaultValue;
  }

  /**
   * As with getString, a value of another type falls back to defaultValue through the caught cast
   * exception.
   */
  protected byte[] getBytes(String key, byte[] defaultValue) {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    byte[] value = null;

    try {
      value = (byte[]) getCurrentProperties().get(fullName.toString());
    } catch (Exception  e) {
    }

    if (value != null)
      return value;
    else
      return defaultValue;
  }

  protected int getCount(String key) throws MException {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);
    return getCurrentProperties().getCount(fullName.toString());
  }

  /**
   * Unlike getBoolean, nothing here is caught, so lookup errors propagate.
   */
  protected boolean getRequiredBoolean(String key) throws MException {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    String name;
    name = (String) getCurrentProperties().get(fullName.toString());

    return name.equalsIgnoreCase("true");
  }

  /**
   * Errors from get and from parseInt propagate; NumberFormatException is unchecked.
   */
  protected int getRequiredInt(String key) throws MException {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);

    int value = Integer.parseInt( (String) getCurrentProperties().get(fullName.toString()));
    return value;
  }

  protected String getRequiredString(String key) throws MException {
    String name = null;
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    fullName.append(PATH_SEPARATOR);
    fullName.append(key);
    
    Object object = getCurrentProperties().get(fullName.toString());
    // A non-string value at a key ending in /name falls back to the context's full name. Other
    // non-strings raise AESDKJ-0503, with this reader's path added by throwWithContext.
    if (object instanceof String) {
      name = (String) object;
    } else if (fullName.toString().endsWith("/name")) {
      name = getCurrentName();
    } else {
      MException ex = new MException("AESDKJ-0503", object.getClass().getName() + '(' + key + ')', "String");
      throwWithContext(ex);
    }
    return name;
  }

  protected byte[] getRequiredBytes(String key) throws MException {
    StringBuffer fullName = new StringBuffer(getCurrentPath());
    // A null key reads the current path itself.
    if (key != null) {
      fullName.append(PATH_SEPARATOR);
      fullName.append(key);
    }
    Object object = getCurrentProperties().get(fullName.toString());
    if (!(object instanceof byte[])) {
      MException ex = new MException("AESDKJ-0503", object.getClass().getName() + '(' + fullName.toString() + ')', "byte[]");
      throwWithContext(ex);
    }
    return (byte[]) object;
  }

  protected synchronized void readChild(String type, String pathPrefix) throws MException {
    MProperties props = getCurrentProperties();
    // The pushed context reuses the current properties with pathPrefix as its path; the pop
    // restores the caller's path. The result of readSubObject is discarded.
    contextStack.push(new PropertyContext(props, type, pathPrefix, null));
    readSubObject(type);
    contextStack.pop();
  }

  @Override
  public boolean isSupported(String name) throws MException {
    return super.isSupported(name);
  }

  /**
   * Reads every element of key from index 0, using key as the type.
   */
  protected void readAll(String key) throws MException {
    readElementsFrom(key, 0);
  }

  protected void readElements(String neededBySuperType, String key) throws MException {
    readIndexedElements(neededBySuperType, 0, key);
  }

  protected void readElementsFrom(String neededBySuperType, int firstIndex) throws MException {
    readIndexedElements(neededBySuperType, firstIndex, neededBySuperType);
  }

  /**
   * getCount on the base path bounds the loop. With base /x/item, count 3 and firstIndex 1, it
   * reads /x/item|1 and /x/item|2 as type neededBySuperType.
   */
  protected void readIndexedElements(String neededBySuperType, int firstIndex, String key) throws MException {

    StringBuffer path = new StringBuffer(getCurrentPath());
    path.append(PATH_SEPARATOR);
    path.append(key);
    String indexedPropertyBase = path.toString();

    int count = getCurrentProperties().getCount(indexedPropertyBase);

    for (int index = firstIndex; index < count; index = index + 1) {
      StringBuffer sb = new StringBuffer();
      sb.append(indexedPropertyBase);
      sb.append(INDEX_SEPARATOR);
      sb.append(Integer.toString(index));
      readChild(neededBySuperType, sb.toString());
    }
  }

  /**
   * A child reader gets a new context with the current path and name, so it reads the same node
   * under its own type.
   */
  protected Object readSubObject(String key) throws MException {

		Object result = null;
		Object child = childrenByName.get(key);

		if (child != null) {
			result = ((PropertyReader) child)
					.read(new PropertyContext(getCurrentProperties(), key,
							getCurrentPath(), getCurrentName()));
		} else {
			result = readAnySupportedType(key);
		}
		return result;

	}
  protected abstract Object readAnySupportedType(String key) throws MException;

  protected void readIndexedChild(String key) throws MException {
    readIndexedChildAt(key, key);
  }

  /**
   * Reads a single child that is not indexed, at prefix/token, with type key.
   */
  protected void readIndexedChildAt(String key, String token) throws MException {
    StringBuffer path = new StringBuffer(getCurrentPath());
    path.append(PATH_SEPARATOR);
    path.append(token);
    readChild(key, path.toString());
  }

  protected void readIntElement(String neededBySuperType, int index) throws MException {
    readIndexedElement(neededBySuperType, index, neededBySuperType);
  }

  /**
   * Reads one indexed element, such as prefix/key|2, without checking the count first.
   */
  protected void readIndexedElement(String neededBySuperType, int index, String key) throws MException {
    StringBuffer path = new StringBuffer(getCurrentPath());
    path.append(PATH_SEPARATOR);
    path.append(key);
    path.append(INDEX_SEPARATOR);
    path.append(Integer.toString(index));
    readChild(neededBySuperType, path.toString());
  }

  protected void readIfPresent(String key) throws MException {
    readIfPresentAt(key, key);
  }

  protected void readIfPresentAt(String key, String token) throws MException {
    StringBuffer path = new StringBuffer(getCurrentPath());
    path.append(PATH_SEPARATOR);
    path.append(token);
    String fullPath = path.toString();

    int count = getCurrentProperties().getCount(fullPath);

    // A count of zero means the node is absent, so nothing is read.
    if (count > 0) {
      readChild(key, fullPath);
    }
  }

  /**
   * The names the child lists become routable through childrenByName; see addChild for how
   * duplicates are handled.
   */
  public void addChildDeserializer(PropertyReader newChild) {
    addChild(newChild);
  }
}
