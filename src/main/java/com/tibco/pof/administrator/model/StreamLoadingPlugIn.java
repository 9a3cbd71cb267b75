/*
 * Takes an input stream on load and returns a stream in its place.
 */
package com.tibco.pof.administrator.model;

import java.io.IOException;
import java.io.InputStream;

public interface StreamLoadingPlugIn {
	public InputStream onLoad(InputStream inputStream) throws IOException;
}
