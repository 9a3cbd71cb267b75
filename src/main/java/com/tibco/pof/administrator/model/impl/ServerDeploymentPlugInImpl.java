package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;

/**
* 
*
* Optional ConsoleDescriptor extension that delegates to an object that
* implements the ServerDeploymentPlugIn interface; such objects may be used to
* generate deployment archives (.ear files in WebLogic, for example) when
* deploying a AdminDomain to a specific server environment (J2EE container)
* 
* com.tibco.pof.administrator.model.impl
* 
*/
public class ServerDeploymentPlugInImpl extends AbstractEntity {

    /*
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        // Returns the runtime class, so subclasses report their own type.
        return getClass();
    }

    /**
     * Returns the plugin file associated with this plugin.
     * If there is no associated plugin, null is returned.
     * 
     * @return the plugin file associated with this plugin.
     */
    public AdministratorPlugInFile getAdministratorPluginFile() {
        // Returns null when no plugin file is associated.
        return (AdministratorPlugInFile) getReference(AdministratorPlugInFile.class);
    }

    /**
     * Sets the plugin file associated with this plugin.
     * Cab be a null value to remove any association.
     * 
     * @param aFile the plugin file to be associated with this
     *         plugin.
     */
    public void setAdministratorPluginFile(final AdministratorPlugInFile aFile) {
        setReference((Entity) aFile);
    }

    /**
     * @return ServerDeploymentPlugIn the implementation
     * @throws ClassNotFoundException if it cannot find the class
     * @throws InstantiationException if it cannot instantiate the plugin
     * @throws IllegalAccessException if it cannot access the class
     */
    public synchronized ServerDeploymentPlugIn getServerDeploymentPlugIn()
    throws ClassNotFoundException, InstantiationException,
                IllegalAccessException {
        // Uses the loader of this class unless a plugin file supplies one.
        ClassLoader loader = this.getClass().getClassLoader();

        if (this.getAdministratorPluginFile() != null) {
            loader = this.getAdministratorPluginFile().getClassLoader();
        }

        // A new instance is created on every call, with no caching.
        return (ServerDeploymentPlugIn) loader.loadClass(this.getName())
                                              .newInstance();
    }
}
