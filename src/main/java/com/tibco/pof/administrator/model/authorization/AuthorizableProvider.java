/*
 * Produces the Authorizable for a component descriptor; AbstractAuthorizableProvider builds one
 * from the descriptor's model.
 */
package com.tibco.pof.administrator.model.authorization;

import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.authorization.Authorizable;

public interface AuthorizableProvider {
	Authorizable getAuthorizable(ComponentDescriptor descriptor);
}
