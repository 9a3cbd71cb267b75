/*
 * Holds the class names of four client-side plug-ins used to deploy and undeploy a piece of
 * component software, and checks each name against a required interface before accepting it. Each
 * setter validates first, then marks the entity for storage, then assigns the field. Validation
 * loads the candidate through getClassLoader. That method prefers the class loader of the
 * referenced administrator plug-in file and otherwise uses this class's own loader, so the same
 * name can be checked or skipped depending on whether that reference is set.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ActionsPlugIn;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.entity.Entity;

import java.util.Locale;

public abstract class DeployableSoftwareImpl extends ComponentSoftwareImpl {

    protected String mClientDeployActionsPlugInClassName;

    protected String mClientUndeployActionsPlugInClassName;

    protected String mClientDeployPlugInClassName;

    protected String mClientUndeployPlugInClassName;

    /**
     * Supplies the interface that the plain deploy and undeploy plug-in classes must implement;
     * the two actions plug-in names are checked against ActionsPlugIn instead.
     */
    protected abstract Class getPlugInInterface();

    /**
     * Loads the named class and throws IllegalArgumentException if it is not assignable to the
     * desired interface. A class the current loader cannot find is accepted without any check, so
     * the caller still stores a name that cannot be resolved here.
     */
    private void validateImplementation(String aCandidateClassName, Class aDesiredInterface) {
        try {
            Class candidateClass = getClassLoader().loadClass(aCandidateClassName);
            if (!aDesiredInterface.isAssignableFrom(candidateClass)) {
                throw new IllegalArgumentException("Expected class " + aCandidateClassName
                        + " to implement interface " + aDesiredInterface.getName());
            }
        } catch (ClassNotFoundException e) {
            // Class not loadable here; validation is skipped.
        }
    }

    public String getClientDeployActionsPlugInClassName() {
        return mClientDeployActionsPlugInClassName;
    }

    public void setClientDeployActionsPlugInClassName(String aClientDeployActionsPlugInClassName) {
        // Validation runs before anything else, so a rejected name leaves both the field and the
        // storage mark unchanged; the other three setters follow the same order.
        validateImplementation(aClientDeployActionsPlugInClassName, ActionsPlugIn.class);
        markForStorage();
        mClientDeployActionsPlugInClassName = aClientDeployActionsPlugInClassName;
    }

    public String getClientUndeployActionsPlugInClassName() {
        return mClientUndeployActionsPlugInClassName;
    }

    public void setClientUndeployActionsPlugInClassName(String aClientUndeployActionsPlugInClassName) {
        validateImplementation(aClientUndeployActionsPlugInClassName, ActionsPlugIn.class);
        markForStorage();
        mClientUndeployActionsPlugInClassName = aClientUndeployActionsPlugInClassName;
    }

    public String getClientDeployPlugInClassName() {
        return mClientDeployPlugInClassName;
    }

    public void setClientDeployPlugInClassName(String aClientDeployPlugInClassName) {
        validateImplementation(aClientDeployPlugInClassName, getPlugInInterface());
        markForStorage();
        mClientDeployPlugInClassName = aClientDeployPlugInClassName;
    }

    public String getClientUndeployPlugInClassName() {
        return mClientUndeployPlugInClassName;
    }

    public void setClientUndeployPlugInClassName(String aClientUndeployPlugInClassName) {
        validateImplementation(aClientUndeployPlugInClassName, getPlugInInterface());
        markForStorage();
        mClientUndeployPlugInClassName = aClientUndeployPlugInClassName;
    }

    /**
     * An inert ActionsPlugIn: it offers no actions, returns an empty display name for any action
     * and locale, and does nothing on init or destroy.
     */
    class DefaultActionsPlugIn implements ActionsPlugIn {

        public void destroy() throws Throwable {
            // Nothing to do.
        }

        public String[] getActions() {
            return new String[0];
        }

        public String getActionDisplayName(String anActionName, Locale aDisplayLocale) {
            return "";
        }

        public void init(Object aPlugInContext) {
            // Nothing to do.

        }

    }

    public AdministratorPlugInFile getAdministratorPluginFile() {
        return (AdministratorPlugInFile) getReference(AdministratorPlugInFile.class);
    }

    public void setAdministratorPluginFile(AdministratorPlugInFile aAdministratorPlugInFile) {
        setReference((Entity) aAdministratorPlugInFile);
    }

    /**
     * When no administrator plug-in file is referenced, this falls back to the loader that loaded
     * this class.
     */
    public ClassLoader getClassLoader() {
        AdministratorPlugInFile plugInFile = getAdministratorPluginFile();
        if (plugInFile == null) {
            return getClass().getClassLoader();
        }
        return plugInFile.getClassLoader();
    }
}
