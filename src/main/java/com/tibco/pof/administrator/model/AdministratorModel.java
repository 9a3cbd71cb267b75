package com.tibco.pof.administrator.model;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.administrator.model.authorization.AuthorizationConsole;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationConsoleDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The administrator model is accessible from a console via its administrator
 * UI environment in order to inspect and mutate the state of the administration
 * domain. The administrator UI is obtained for the administrator console X via:
 * <pre><code>(AdministratorModel)X.getModel ()</code></pre> A model user can
 * inspect any result instance to figure out whether and which administrator
 * elements it retains a (transient or persistent) reference to. Any result
 * collection can be made read only instead of mutable.
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableAdministratorModel
 */
public interface AdministratorModel extends GroupingConsoleDescriptor{


    /**
     * Looks up a single application configuration console by name, as opposed to the list form
     * that takes a descriptor.
     */
    ConsoleDescriptor getApplicationConfigurationConsoleDescriptorByName(String name);


    /**
     * Returns the consoles related to the given application configuration descriptor, as a raw
     * list.
     */
    List getApplicationConfigurationConsoleDescriptors(ApplicationConfigurationConsoleDescriptor parent);


    /**
     * Each element is a <code>String</code>.
     */
    List getServerDeploymentPlugInClassNames();


    /**
     * @return Return A server deployment plugin metadata instance having the
     * requested class name as the value of its 'getServerDeploymentPlugInClassName'
     * property. Return<code>null</code> is no matching plugin exists.
     */
    ServerDeploymentPlugIn getServerDeploymentPlugIn(String className);


    /**
     * Holds the plugin instances, whereas getServerDeploymentPlugInClassNames holds only their
     * class names as strings.
     */
    List getServerDeploymentPlugIns();


    /**
     * The authorization console is itself a console descriptor and also an authorizable root.
     */
    AuthorizationConsole getAuthorizationConsole();


    /**
     * Each element is an 'AdministratorPlugInFile'
     */
    List getAdministratorPlugInFiles();


    /**
     * @return The administrator plugin file whose 'file' property is equivalent
     * to the passed argument. Return <code>null</code> if no matching administrator
     * plugin file exists.
     */
    AdministratorPlugInFile getAdministratorPlugInFile(File file) throws IOException;


    /**
     * Gives access to the administration domain whose state this model inspects and mutates.
     */
    AdminDomain getAdminDomain();


    /**
     * Each element is a <code>String</code>.
     */
    List getInitializationPlugInClassNames();


    /**
     * Holds the instances whose class names are listed by getInitializationPlugInClassNames.
     */
    List getInitializationPlugIns();


    /**
     * Each element is a <code>String</code>.
     */
    List getResourceFactoryPlugInClassNames();


    /**
     * Holds the instances whose class names are listed by getResourceFactoryPlugInClassNames.
     */
    List getResourceFactoryPlugIns();


    /**
     * Each element is a <code>String</code>.
     */
    List getEarLoadingPlugInClassNames();


    /**
     * Holds the instances whose class names are listed by getEarLoadingPlugInClassNames.
     */
    List getEarLoadingPlugIns();


    /**
     * Each element is a <code>String</code>.
     */
    List getTibrvFtMemberCallbackClassNames();


    /**
     * Holds the instances whose class names are listed by getTibrvFtMemberCallbackClassNames.
     */
    List getTibrvFtMemberCallbacks();


    /**
     * Passes the stream through the stream loading plugins and returns the resulting stream, which
     * may differ from the argument.
     */
    InputStream executeStreamLoadingPluginIns(InputStream inputStream) throws IOException;
}
