/*
 * Serializable base for metadata descriptions: named string properties with count, lookup and
 * enumeration, plus validity checks, one of which takes a StringBuffer for an error message.
 */
package com.tibco.sdk.metadata;

import java.io.Serializable;
import java.util.Enumeration;

public interface MMetaDescription extends Serializable {

	public abstract int getPropertyCount();

	public abstract String getProperty(String name);

	public abstract Enumeration getProperties();

	public abstract Enumeration getPropertyNames();

	public abstract boolean isOK();

	public abstract boolean isOK(StringBuffer errorMessage);

}
