package com.tibco.pof.admindomain;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationPlugIn;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.AppDomain;
import com.tibco.pof.rendezvous.TibrvRvdTransportConfig;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Admin domain
 * 
 * 
 */
public interface AdminDomain extends EntityDomain {

    /**
     * Environment variable to be used by the runtime to find the location of the
     * configuration directory.
     */
    String TIBCO_BINDING_RUNTIME_CONFIGURATION_ENVIRONMENT_VARIABLE = "TIBCO_BINDING";

    /**
     * Machine Collection authorizable name
     */
    String MACHINE_COLLECTION_NAME = "Machines Collection";
    /**
     * User Collection authorizable name
     */
    String USER_COLLECTION_NAME = "Users Collection";
    /**
     * Role Collection authorizable name
     */
    String ROLE_COLLECTION_NAME = "Roles Collection";
    /**
     * Authorization Collection authorizable name
     */
    String AUTHORIZATION_COLLECTION_NAME = "Authorization Collection";
    
    /**
     * Retrieve all of the machines defined in this admin domain.
     * 
     * @see com.tibco.pof.admindomain.Machine
     * 
     * @return A list of all of the machines defined in this admin domain
     */
    List getMachines();

    /**
     * Retrieve the machine instance for the machine where this object is running.
     * 
     * @see com.tibco.pof.admindomain.Machine
     * 
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a machine defined by
     *             this administration domain can not be related to the machine on
     *             which this process is running.
     * @return The machine instance for the machine where this object is running.
     */
    Machine getMachine() throws EntityNotFoundException;

    /**
     * Return the machine instance with the name specified.
     * 
     * @see com.tibco.pof.admindomain.Machine
     * 
     * @param machineName
     *            String The name of the machine to locate within the admin
     *            domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if no machine with the
     *             name specified can be found within this administration domain.
     * @return The machine instance matching the name specified.
     */
    Machine getMachineByName(String machineName) throws EntityNotFoundException;

    /**
     * Return the machine instance with the uri specified.
     * 
     * @see com.tibco.pof.admindomain.Machine
     * 
     * @param URI
     *            String The uri to use when locating entities contained within
     *            this admin domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if no machine with the
     *             uri specified can be found within this administration domain.
     * @return The machine instance matching the URI specified.
     */
    Machine getMachineByID(String URI) throws EntityNotFoundException;

    /**
     * Retrieve the Machine instance that represents the machine this repository is
     * active on.
     * 
     * @see com.tibco.pof.admindomain.Machine
     * 
     * @return The current local machine that the repository is on, as defined by
     *         the admin domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a machine defined by
     *             this administration domain can not be related to the machine on
     *             which this process is running.
     */
    Machine getCurrentMachine() throws EntityNotFoundException;

    /**
     * Returns the DeploymentConfiguration which corresponds to this "Partition"
     * 
     * @see com.tibco.pof.admindomain.DeploymentConfiguration
     * 
     * @return the active deployment configuration for this repository within the
     *         administration domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a deployment
     *             configuration defined by this administration domain can not be
     *             related to this repository.
     */
    DeploymentConfiguration getCurrentDeploymentConfiguration()
                throws EntityNotFoundException;

    /**
     * Returns the ContainerConfiguration which corresponds to this "OSProcess"
     * 
     * @see com.tibco.pof.admindomain.ContainerConfiguration
     * 
     * @return the container defined by the administration domain and associated
     *         with this repository
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a container
     *             configuration defined by this administration domain can not be
     *             related to this repository.
     */
    ContainerConfiguration getCurrentContainer()
                throws EntityNotFoundException;

    /**
     * Get the service container binding for this repository within the
     * administration domain.
     * 
     * @see com.tibco.pof.admindomain.ServiceContainerBinding
     * 
     * @return the service container binding associated with this repository.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a service container
     *             binding defined by this administration domain can not be
     *             related to this repository.
     */
    ServiceContainerBinding getCurrentServiceContainerBinding()
                throws EntityNotFoundException;

    /**
     * Retrieve all of the regions within the admin domain.
     * 
     * @see com.tibco.pof.admindomain.Region
     * 
     * @return the regions within the admin domain.
     */
    List getRegions();

    /**
     * Retrieve the region associated with the name specified.
     * 
     * @see com.tibco.pof.admindomain.Region
     * 
     * @param regionName
     *            Name of the region to return from the administration domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a region can not be
     *             found within the administration domain.
     * @return the region that matches the name.
     */

    Region getRegionByName(String regionName) throws EntityNotFoundException;

    /**
     * Retrieve the region associated with the uri specified.
     * 
     * @see com.tibco.pof.admindomain.Region
     * 
     * @param URI
     *            The uri of the region to retrieve from the administration domain.
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a region can not be
     *             found within the administration domain.
     * @return the region that matches the uri.
     */
    Region getRegionByID(String URI) throws EntityNotFoundException;

    /**
     * Returns Application Configuration containing information about the
     * AdminServer Deployment
     * 
     * @see com.tibco.pof.admindomain.ApplicationConfiguration
     * 
     * @return The application configuration of the administration domain master
     *         node.
     */
    ApplicationConfiguration getAdminServerApplicationConfiguration();

    /**
     * Returns Deployment Configuration containing information specific to this
     * particular AdminServer Deployment
     * 
     * @see com.tibco.pof.admindomain.DeploymentConfiguration
     * 
     * @return The deployment configuration for the active administration domain
     * master node.
     */
    DeploymentConfiguration getAdminServerDeploymentConfiguration();

    /**
     * Get the directory corresponding to the class specified.
     * 
     * @param theClass
     *            Class to be located within the synchronized file directories
     * @return the currently active directory for the synchronized file collection
     *         assoicated with the class specified
     */
    String getDirectory(Class theClass);

    /**
     * Initialize the synchronized files for the class.
     * <p>
     * Initialize the synchronized files for the class. The class's synchonizable
     * files are looked up in the admin domain. These are then downloaded, and set
     * up to synchronize with the admin domain.
     * 
     * @param theClass
     *            Class to synchronize files for
     * @return The list of element files cached locally for the class requested
     * @throws IOException
     *            if problems occuor retrieving local files from the admin domain.
     */
    List synchronizeFiles(Class theClass) throws IOException;

    /**
     * Start synchronizing the files for the class.
     * 
     * @param theClass
     *            Class to start synchronizing files for
     */
    void startSynchronizingFiles(Class theClass);

    /**
     * Stop synchronizing files for the class
     * 
     * @param theClass
     *            Class to stop synchronizing files for
     */

    void stopSynchronizingFiles(Class theClass);
    
    /**
     * Return the resource locator for the synchronized archive file of the
     * specified collection and name, synchronizing the files if necessary.
     * 
     * @param theClass
     *            Class for which to search for the reference file
     * @param name
     *            The name of the reference file to return
     * @return the reference file requested
     */
    SynchronizedFile getSynchronizedFile(Class theClass, String name);
    
    /**
     * Get the TibrvRvdTransport configuration used by the administration domain.
     * 
     * @return the TibrvRvdTransport configuration
     */
    TibrvRvdTransportConfig getTibrvRvdTransportConfig();
    
    /**
     * Get the TibrvRvdTransport used by the administration domain.
     * @see com.tibco.pof.rendezvous.TibrvRvdTransportConfig
     * 
     * @return the TibrvRvdTransport
     * @throws TibrvException
     *            if errors are encountered retrieving the TibrvRvdTransport
     */
    TibrvRvdTransport getTibrvRvdTransport() throws TibrvException;
    
    /**
     * Get the authentication context for a request context and service container.
     * 
     * @param requestContext
     *         Request context to be used for authentication/authorization
     * @param serviceContainerBinding
     *         Service container used to interpret authenticator (and authorization
     *         domain URI, if applicable) to use.
     * @return authentication context to be used for authentication/authorization
     *                  for the request context and service container specified
     * @see com.tibco.pof.authorization.AuthenticationContext
     * @see com.tibco.pof.authorization.RequestContext
     * @see com.tibco.pof.admindomain.ServiceContainerBinding
     */
    AuthenticationContext getAuthenticationContext(RequestContext requestContext,
                ServiceContainerBinding serviceContainerBinding);
        
    /**
     * Retrieve the current authentication context.
     * 
     * @param requestContext
     *            Request context from which to retrieve authentication information
     * @return the authentication context
     * @see com.tibco.pof.authorization.AuthenticationContext
     * @see com.tibco.pof.authorization.RequestContext
     */
    AuthenticationContext getCurrentAuthenticationContext(
                RequestContext requestContext);
        
    /**
     * Retrieve the current authentication PlugIn.
     * 
     * @param requestContext
     *            Request context from which to retrieve authentication information
     * @return the authentication PlugIn
     * @see com.tibco.pof.authorization.AuthenticationPlugIn
     * @see com.tibco.pof.authorization.RequestContext
     */    
    AuthenticationPlugIn getCurrentAuthenticationPlugIn(RequestContext requestContext);
    
    /**
     * Get the DeploymentConfiguration with the specified URI if it exists within
     * the local admin domain.
     * 
     * @see com.tibco.pof.admindomain.DeploymentConfiguration
     * 
     * @param uri
     *                String The uri matching the deployment configuration to be
     *                located.
     * 
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if a deployment
     *             configuration can not be found with the specified uri.
     * 
     * @return DeploymentConfiguration The located deployment configuration.
     */
    DeploymentConfiguration getDeploymentConfigurationByID(String uri)
                throws EntityNotFoundException;
        
    /**
     * Returns the ApplicationConfiguration which corresponds to the URI.
     * 
     * @see com.tibco.pof.admindomain.ApplicationConfiguration
     * 
     * @throws EntityNotFoundException
     *             An EntityNotFoundException is thrown if the application
     *             configuration cannot be found within the admin domain.
     * @param uri
     *            String The uri matching the Application COnfiguration object to
     *            be located.
     * 
     * @return ApplicationConfiguration The located Application Configuration
     *         object for the uri
     */
    ApplicationConfiguration getApplicationConfigurationByID(String uri)
                throws EntityNotFoundException;
        
    /**
     * Get all Application Configuration objects that use one or more of the
     * Users specified
     * 
     * @see com.tibco.pof.admindomain.ApplicationConfiguration
     * 
     * @param users
     *            A collection of users to search for within the admin domain.
     * 
     * @return Collection A collection of the application configurations that use
     *         the specified user.
     */
    Collection getApplicationConfigurationsUsingUsers(Collection users);
        
    /**
     * Retrieves all ApplicationConfigurations owned by this EntityStore
     * 
     * @see com.tibco.pof.admindomain.ApplicationConfiguration
     * 
     * @return A list of all of the application configurations
     */
    List getAllApplicationConfigurations();
        
    /**
     * Retrieves the root ApplicationConfigurationFolder
     * 
     * @see com.tibco.pof.admindomain.ApplicationConfigurationFolder
     * 
     * @return the root folder that all other application configurations are
     * located underneath
     */
    ApplicationConfigurationFolder getRootApplicationConfigurationFolder();
        
    /**
     * Get Machine Collection Authorizable.
     * 
     * @see com.tibco.pof.authorization.Authorizable
     * 
     * @return Returns the Authorizable object that controls the machine
     *         collection.
     */
    Authorizable getMachineCollectionAuthorizable();
        
    /**
     * Get User Collection Authorizable.
     * 
     * @see com.tibco.pof.authorization.Authorizable
     * 
     * @return Returns the Authorizable object that controls the user collection.
     */
    Authorizable getUserCollectionAuthorizable();
        
    /**
     * Get Role Collection Authorizable.
     * 
     * @see com.tibco.pof.authorization.Authorizable
     * 
     * @return Returns the Authorizable object that controls the role collection.
     */
    Authorizable getRoleCollectionAuthorizable();

    /**
     * Get the AuthDomain that is defined for this AdminDomain.
     * 
     * @return AuthDomain or null. May return null.
     * @see com.tibco.pof.authorization.AuthDomain
     */
    AuthDomain getAuthorizationDomain();
        
    /**
     * Get the collection of Rulebase Templates
     * 
     * @return A collection of rulebase templates that exist within the admin
     *         domain.
     */
    Collection getRulebaseTemplates();
        
    /**
     * Get the rulebase associated with the specific type.
     * 
     * @param type
     *            The type of rulebase template to retrieve.
     * @return A collection of the rulebase templates of the type specified.
     */
    Collection getRulebaseTemplatesByTemplateType(String type);
        
    /**
     * Get a list of the names of all of the clusters defined within the domain
     * 
     * @return Collection
     */
    Collection getClusterNames();
    
    /**
     * Obtain the instance of HawkConsoleBase.
     * <P>
     * Call close () on the returned instance of HawkConsoleBase to shut down the
     * Hawk monitor that this AdminDomain started
     * 
     * @return Returns a HawkConsoleBase instance or null if not enabled
     */
    HawkConsoleBase getHawkConsoleBase();

    /**
     * Clear the application configuration cache. This includes the applications
     * contained within the applications, and also within the service container
     * bindings.
     * 
     * Note that re-initialization of some of the application archives may be
     * necessary.
     * 
     * @param timeoutValue
     *            amount of time, in milliseconds, to wait before re-initializing
     *            the applications. This give the app domain the opportunity to
     *            handle outstahnding threads that may try to access the services,
     *            utilities, and so on, before the application domain reinitializes
     */
    void clearApplicationConfigurationCaches(long timeoutValue);
        
    /**
     * Returns properties that are defined in the AdministratorDataHolderFile
     * 
     * @return the property bundle associated with the administrator holder file.
     * @throws ServerNotAvailableException
     *             If the current server is not available.
     * @throws EntityStoreException
     *             If there is a problem retrieving the information from the
     *             administrator.
     */
    Properties getAdministratorConfiguration()
                throws ServerNotAvailableException, EntityStoreException;
        
    /**
     * Retrieve mutable admindomain instance.
     * 
     * @param authContext
     *            The authentication context to verify whether or not the
     *            operations can be performed on the mutable admin domain.
     * 
     * @see com.tibco.pof.admindomain.build.MutableAdminDomain
     * 
     * @return the mutable admindomain that matches the context specified.
     */
    MutableAdminDomain getMutableAdminDomain(AuthenticationContext authContext);

    /**
     * Retrieve the app domain instance.
     * 
     * @param authURI
     *            The authorizable itemto be used when authenticating
     *            the caller when performing operations in the admin domain.
     * 
     * @see com.tibco.pof.entity.impl.AppDomain
     * 
     * @throws EntityStoreException
     *             If there is a problem when retrieving the user/role
     *             authentication validation.
     * @throws EntityNotFoundException
     *             If operations are performed and the entity to work with
     *             cannot be found within the admin domain
     * 
     * @return the app domain that matches the uri specified.
     */
    AppDomain getAppDomain(String authURI) throws EntityStoreException,
                EntityNotFoundException;

    /**
     * Retrieve the app domain instance.
     * 
     * @param authURI
     *            The authorizable to be used when authenticating
     *            the caller when performing operations in the admin domain.
     * @param authenticationContext
     *            The authentication context to verify whether or not the
     *            operations can be performed on the app domain.
     * 
     * @see com.tibco.pof.entity.impl.AppDomain
     * 
     * @throws EntityStoreException
     *             If there is a problem when retrieving the user/role
     *             authentication validation.
     * @throws EntityNotFoundException
     *             If operations are performed and the entity to work with
     *             cannot be found within the admin domain
     * 
     * @return the app domain that matches the context specified.
     */
    AppDomain getAppDomain(String authURI, AuthenticationContext authenticationContext)
                throws EntityStoreException, EntityNotFoundException;

    /**
     * Retrieve the app domain instance.
     * 
     * @param authURI
     *            The authorizable to be used when authenticating
     *            the caller when performing operations in the admin domain.
     * @param classLoader
     *            The classLoader to use for performing operations.
     * 
     * @see com.tibco.pof.entity.impl.AppDomain
     * 
     * @throws EntityStoreException
     *             If there is a problem when retrieving the user/role
     *             authentication validation.
     * @throws EntityNotFoundException
     *             If operations are performed and the entity to work with
     *             cannot be found within the admin domain
     * 
     * @return the app domain that matches the uri specified.
     */
    AppDomain getAppDomain(String authURI, ClassLoader classLoader)
                throws EntityStoreException, EntityNotFoundException;

    /**
     * Retrieves all the application names being managed by the
     * administrator domain.
     * 
     * @return an iterator over the application names being managed by the
     *                      administrator domain.
     */
    Iterator getAllAppDomainNamess();

    /**
     * Retrieves a service container binding associated with the given URI.
     * 
     * @param shortURI
     *            URI for which the service container binding is required.
     * @throws EntityNotFoundException
     *             If the service container binding is not found then this
     *             exception is thrown.
     * @return ServiceContainerBinding associated with the given URI.
     * @see com.tibco.pof.admindomain.ServiceContainerBinding
     */
    ServiceContainerBinding getServiceContainerBindingByURI(String shortURI)
                throws EntityNotFoundException;
         
    /**
     * Retrieve the authentication plugin.
     * 
     * @param requestContext
     *            Request context from which to retrieve authentication information
     * @param serviceContainerBinding
     *            The service container that we are using retrieving 
     *            information from.
     * @return the authentication PlugIn
     * @see com.tibco.pof.authorization.AuthenticationPlugIn
     * @see com.tibco.pof.authorization.RequestContext
     */    
    AuthenticationPlugIn getAuthenticationPlugIn(RequestContext requestContext,
                                                ServiceContainerBinding serviceContainerBinding);
       /**
        * Sets the authorization domain that is to be used.
        * 
        * @param authDomain
        *            Authorization domain to use.
        */
       void setAuthorizationDomain(AuthDomain authDomain);

       /**
        * Gets the root parent collections that may be used to determine the
        * authorization of a role.
        * 
        * @return a list of parents that will be used to determine the
        *                      authorization of a Role.
        */
       public List getRootRoleAuthorizableParents();
}
