package com.tibco.pof.administrator.model.authorization;

import com.tibco.pof.authorization.Authorizable;

/**
 * An authorizable root is the top authorizable element built for a specific
 * scheme name.
 *
 *
 */
public interface AuthorizableRoot extends Authorizable {
	/**
	 * @param name
	 * @return The authorizable root whose name is equivalent to the provided
	 * argument. If no matching authorizable root is found, this method
	 * will return <tt>null</tt>.
	 */
	public Authorizable getAuthorizableByName(String name);
}
