package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.authorization.helpers.AdministratorAuthorizableRoot;

import java.util.List;

/**
 * Authorizable root for Administrator.
 * This class returns "/uiuac" followed by the domain name and "/" as an authorizable URI.
 */
public class AdministratorAuthorizableRootImpl
	extends AuthorizableRootImpl
	implements AdministratorAuthorizableRoot
{
	public String getAuthorizableURI()
	{
		// The domain name is placed directly after "/uiuac" with no separator, e.g. domain "d1"
		// gives "/uiuac" + "d1" + "/".
		return "/uiuac" + getDomain().getName() + "/";
	}
	public List getAuthorizableParents()
	{
		return null;
	}
}
