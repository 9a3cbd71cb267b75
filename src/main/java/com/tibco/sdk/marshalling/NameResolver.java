/*
 * Looks up an object either by a GlobalName or by a plain string name.
 */
package com.tibco.sdk.marshalling;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;

public interface NameResolver {
  Object resolveGlobalName(GlobalName name) throws MException;
  Object resolveName(String name) throws MException;
}
