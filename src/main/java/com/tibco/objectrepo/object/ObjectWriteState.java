/*
 * Result of writing an object: the target URI, the content stream and the extended properties.
 */
package com.tibco.objectrepo.object;

import java.io.InputStream;

public interface ObjectWriteState {
	public String getURI();
	public InputStream getStream();
	public ExtendedProperty[] getProperties();
}
