/*
 * Resource factory callback with init and two icon lookups sharing one signature.
 */
package com.tibco.pof.administrator.model;

public interface ResourceFactoryPlugIn {
	Object getLocalIcon(Object p0, String p1, boolean p2);

	Object getGlobalIcon(Object p0, String p1, boolean p2);

	void init();
}
