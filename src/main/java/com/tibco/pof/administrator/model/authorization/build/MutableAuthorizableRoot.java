/*
 * Adds authorizables to an authorizable root from three sources: a component descriptor, an
 * existing Authorizable, or a type, name, position and file.
 */
package com.tibco.pof.administrator.model.authorization.build;

import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.IOException;

public interface MutableAuthorizableRoot extends AuthorizableRoot {
	public void addAuthorizable(ComponentDescriptor component);

	public void addAuthorizable(Authorizable authorizable);
	
	/**
	 * The only overload that returns an Authorizable; its checked exceptions cover entity syntax,
	 * plugin errors, I/O and reflective class loading and instantiation.
	 */
	public Authorizable addAuthorizable(String type,
			String name,
			int position,
			File file)
			throws EntityInvalidSyntaxException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, java.lang.InstantiationException;
}
