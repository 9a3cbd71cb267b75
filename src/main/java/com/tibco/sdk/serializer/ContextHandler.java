/*
 * Declares a type-name check and a serialize call that writes an object using a context.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MException;

public interface ContextHandler {

  public boolean isSupported(String typeName)throws MException;
  public void serialize(Object obj, Object fromElem) throws MException;

}
