package com.tibco.sdk.properties;

import com.tibco.sdk.MProperties;
import com.tibco.sdk.MRuntimeException;

/**
 * a simple implementation of a few of the <code>MPropertyElement</code>
 * interface methods to even things off a bit.
 * 
 * @see  MPropertyElement
 */

public abstract class AbstractPropertyElement {

	String path;
	MProperties properties;

	public AbstractPropertyElement(String path, MProperties properties) {
		this.path = path;
		this.properties = properties;
	}

	/**
	 * @see  MPropertyElement#get(String, int)
	 */
	public Object get(String name, int index) {
		// Subclasses that support lookup must override this; the default throws an unchecked
		// exception instead of returning null.
		throw new MRuntimeException("AESDKJ-0507",getClass().getName());
	}

	/**
	 * @see  MPropertyElement#getCount(String)
	 */
	public int getCount(String name) {
		throw new MRuntimeException("AESDKJ-0507",getClass().getName());
	}

	/**
	 * @return the properties this element belongs to
	 */
	public MProperties getProperties() {
		return properties;
	}

	/**
	 * @return the same value as {@link #getPath()}
	 */
	public String getPathString() {
		return getPath();
	}

	/**
	 * @return the path that resolves to this MPropertyElement
	 */
	public String getPath() {
		// A null path is shown as "", so subclasses can build child paths from this without a null
		// check.
		return path != null ? path : "";
	}

}
