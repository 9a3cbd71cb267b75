/*
 * Console-level container for authorizable roots. It creates root entities as children, optionally
 * loading their classes from a plug-in jar, and finds them again by name among its
 * AuthorizableRoot children. Roots created here are not recorded in the inherited URI list. They
 * are reached through getAuthorizableRoots and the by-name lookups, not through
 * getAuthorizableChildren.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AuthorizationConsoleImpl extends AuthorizableRootImpl implements MutableAuthorizationConsole {

	protected boolean disableRuntimeClassNameCheck() {
	    // Reverses the true result the parent class returns.
	    return false;
	}
	
    protected void validateAuthorizableProviderSet() {
    	
    }

	/**
     * @see com.tibco.pof.administrator.model.impl.NamedEntityImpl#getEntityType
     */
	public Class getEntityType() {
		// Reports ConsoleDescriptor instead of the AuthorizableRoot type the parent class reports.
		return ConsoleDescriptor.class;
	}

	/**
     * @see com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole#addAuthorizableRoot(java.lang.String, java.lang.String)
     */
	public MutableAuthorizableRoot addAuthorizableRoot(String runtimeClassName, String consoleRuntimeClassName)
			throws PluginException, IOException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
		// consoleRuntimeClassName is the class that gets loaded; runtimeClassName only becomes the
		// new child's name. The loader is this console's own.
		ClassLoader loader = getClassLoader();
		Class runtimeClass = loader.loadClass(consoleRuntimeClassName);
		Entity entity = addChild(runtimeClass, runtimeClassName);
		return (MutableAuthorizableRoot) entity;
	}

	/**
     * @see com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole#addAuthorizableRoot(java.lang.String, java.lang.String, java.io.File)
     */
	public MutableAuthorizableRoot addAuthorizableRoot(String runtimeClassName, String consoleRuntimeClassName,
			File jarFile) throws EntityInvalidSyntaxException, PluginException, IOException,
			ClassNotFoundException, IllegalArgumentException, IllegalAccessException, InstantiationException {
		
		// With a jar, the file is registered with the administrator model, and its loader replaces
		// the console's own. The new root then gets a reference to that file, so its
		// getClassLoader resolves later classes through the same plug-in. With a null jar this
		// behaves like the two-argument form.
		ClassLoader loader;
		AdministratorPlugInFile adminPlugInFile = null;
		loader = getClassLoader();
		if (jarFile != null) {
			adminPlugInFile = ConsoleFactory.getMutableAdministratorModel((MutableAdminDomain) getDomain())
					.addAdministratorPlugInFile(jarFile);
		}
		if (adminPlugInFile != null)
			loader = adminPlugInFile.getClassLoader();

		Class runtimeClass = loader.loadClass(consoleRuntimeClassName);
		Entity e = addChild(runtimeClass, runtimeClassName);
		if (adminPlugInFile != null) {
			((AuthorizableRootImpl)e).setAdministratorPluginFile(adminPlugInFile);
		}
		return (MutableAuthorizableRoot) e;
	}

	/**
     * @see com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole#setPosition(com.tibco.pof.administrator.model.authorization.AuthorizableRoot, int)
     */
	public void setPosition(AuthorizableRoot tabDescriptor, int position) {
		// Reordering roots is not supported: this always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole#getAdministratorAuthorizableRoot()
	 */
	public AuthorizableRoot getAdministratorAuthorizableRoot() {
		// Looks up the root by this fixed name.
		return getAuthorizableRootByName("TIBCO Administrator");
	}
	
	/**
     * @see com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole#getMutableAuthorizableRootByName(java.lang.String)
     */
	public MutableAuthorizableRoot getMutableAuthorizableRootByName(String name) {
		// A null result from the lookup passes through the cast unchanged.
		return (MutableAuthorizableRoot) getAuthorizableRootByName(name);
	}

	/**
     * @see com.tibco.pof.administrator.model.authorization.AuthorizationConsole#getAuthorizableRoots()
     */
	public List getAuthorizableRoots() {
		return getChildren(AuthorizableRoot.class);
	}

	/**
     * @see com.tibco.pof.administrator.model.authorization.AuthorizationConsole#getAuthorizableRootByName(java.lang.String)
     */
	public AuthorizableRoot getAuthorizableRootByName(String name){
		// Only children of the AuthorizableRoot type are searched.
		return (AuthorizableRoot) getChildByName(AuthorizableRoot.class, name);
	}

}
