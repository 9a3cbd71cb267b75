package com.tibco.sdk;

/**
 * Basic accessors shared by node implementations.
 */

public interface NodeImpl {

  	public String getLabel();

	public String getKey();

	public Object getValueObject();

 	/**
 	 * Declared public so holders such as MTree can call it directly.
 	 */
 	public void finalize() throws Throwable;

	public String toString();
}
