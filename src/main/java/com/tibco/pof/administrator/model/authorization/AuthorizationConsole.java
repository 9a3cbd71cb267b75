/*
 * A console descriptor that is also an authorizable root, holding a List of authorizable roots,
 * name lookup and one administrator root.
 */
package com.tibco.pof.administrator.model.authorization;

import com.tibco.pof.administrator.model.ConsoleDescriptor;

import java.util.List;

public interface AuthorizationConsole extends ConsoleDescriptor, AuthorizableRoot {

	/**
	 * Each element is an 'AuthorizableRoot'.
	 */
	public List getAuthorizableRoots();

	public AuthorizableRoot getAuthorizableRootByName(String name);

	public AuthorizableRoot getAdministratorAuthorizableRoot();
}
