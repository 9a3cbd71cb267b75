/*
 * Marks the administrator's authorizable root and fixes the scheme string it is built for.
 */
package com.tibco.pof.administrator.model.authorization.helpers;

import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;

/**
 * See {@link com.tibco.pof.administrator.model.authorization.AuthorizableRoot AuthorizedHierarchialRoot}
 * 
 */
public interface AdministratorAuthorizableRoot extends AuthorizableRoot {

	/**
	 * Scheme name under which this root is built.
	 */
	static final String SCHEME = "/uiuac";
}
