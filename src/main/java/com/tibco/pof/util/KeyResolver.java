/*
 * Declares one lookup that maps a key object to its value.
 */
package com.tibco.pof.util;

public interface KeyResolver
{
	public Object getValue(Object key);
}
