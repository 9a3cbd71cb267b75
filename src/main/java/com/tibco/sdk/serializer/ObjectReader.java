/*
 * Declares reading an object from a context and a type-name check.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MException;

public interface ObjectReader {

  public Object read(Object fromElem) throws MException;
  public boolean isSupported(String typeName)throws MException;
}
