package com.tibco.pof.administrator.model.authorization.build;

import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.AuthorizationConsole;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.IOException;

/**
 * Mutable form of the authorization console; the roots it adds become reachable by name through
 * the read interfaces.
 */
public interface MutableAuthorizationConsole extends MutableConsoleDescriptor, MutableAuthorizableRoot, AuthorizationConsole {

	/**
	 * Add an authorizable root with the specified name and label to this
	 * authorization console.
	 */
	public MutableAuthorizableRoot addAuthorizableRoot(String name, String label) throws PluginException, IOException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException;

	/**
	 * Add an authorizable root with the specified name and label to this
	 * authorization console. If the provided file archive contains console
	 * console runtime classes, the authorizable root will monitor the access
	 * rights on each component described with this class from this console.
	 */
	public MutableAuthorizableRoot addAuthorizableRoot(String name,
			String label,
			File resourceFactoryPlugin)
			throws EntityInvalidSyntaxException, PluginException, IOException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, InstantiationException;

	/**
	 * Change the position of the specified authorizable root.
	 */
	public void setPosition(AuthorizableRoot root, int position);

	/**
	 * @param name
	 * @return The authorizable root whose name is equivalent to the provided
	 * argument. If no matching authorizable root is found, this method
	 * will return <tt>null</tt>.
	 */
	public MutableAuthorizableRoot getMutableAuthorizableRootByName(String name);
}
