/*
 * Callback that receives an input stream to load from, with the format left to the implementation.
 */
package com.tibco.objectrepo.object;

import java.io.InputStream;

public interface ConfigLoader {
	public void load(InputStream is);
}
