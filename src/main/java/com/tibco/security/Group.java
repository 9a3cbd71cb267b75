/*
 * Exposes only a group's name, as created through ContextPriv.newGroup.
 */
package com.tibco.security;

public interface Group {

	// get the name of this Group.
	String getName();
}
