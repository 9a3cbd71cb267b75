/*
 * Looks up a session object by its string key.
 */
package com.tibco.objectrepo.object;

/**
 * Supplies a session object that the provider does not hold itself.
 */
public interface SessionObjectResolver {
	public Object getSessionObject(String key);
}
