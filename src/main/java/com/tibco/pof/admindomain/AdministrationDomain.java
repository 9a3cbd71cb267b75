package com.tibco.pof.admindomain;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableFeature;
import com.tibco.pof.admindomain.build.MutableMachine;
import com.tibco.pof.admindomain.build.MutableProduct;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceSoftware;
import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.admindomain.impl.ApplicationConfigurationFolderImpl;
import com.tibco.pof.admindomain.impl.ContainerConfigurationImpl;
import com.tibco.pof.admindomain.impl.DeploymentConfigurationImpl;
import com.tibco.pof.admindomain.impl.MachineImpl;
import com.tibco.pof.admindomain.impl.ProductImpl;
import com.tibco.pof.admindomain.impl.RegionImpl;
import com.tibco.pof.admindomain.impl.ServiceConfigurationImpl;
import com.tibco.pof.admindomain.impl.ServiceContainerBindingImpl;
import com.tibco.pof.administrator.model.impl.AdministratorModelImpl;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler;
import com.tibco.pof.authorization.impl.AccessControlListImpl;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityException;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.entity.impl.EntityHomeImpl;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.EntityStoreConfigurationImpl;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.log.Logger;
import com.tibco.pof.rendezvous.TibrvRvdTransportConfig;
import com.tibco.pof.rendezvous.impl.TibrvRvdTransportConfigImpl;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.tra.tsm.TSMVersion;
import com.tibco.util.VersionNumber;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class AdministrationDomain {

	/**
	 * Name of the instrumentation enabled property
	 */
	public static final String INSTRUMENTATION_ENABLED = "InstrumentationEnabled";
	
    /** Logging category */
    public static final String LOG_CATEGORY = "AdministrationDomain";

    /**
     * Name of the OS process property
     */
    public static final String TIBCO_OSPROCESS = "TIBCO_OSPROCESS";

    /**
     * Administration Server Application configuration
     */
    public static final String ADMINISTRATION_SERVER_APPLICATION_CONFIGURATION = "TIBCO Servers";

    /**
     * Administration Server Product
     */
    public static final String ADMINISTRATION_SERVER_COMPONENT = "TIBCO Administrator";

    /**
     * Administration Server Component Type
     */
    public static final String ADMINISTRATION_SERVER_COMPONENT_TYPE = "repos";

    /**
     * Administration Server Feature
     */
    public static final String ADMINISTRATION_SERVER_FEATURE_NAME = "core";

    /**
     * Administration Server Container Software
     */
    public static final String ADMINISTRATION_SERVER_CONTAINER_SOFTWARE_NAME = "TIBCO Administrator";

    /**
     * Administration Server Service Software
     */
    public static final String ADMINISTRATION_SERVER_SERVICE_SOFTWARE_NAME = "TIBCO Administrator";

    /**
     * Administration Server Process
     */
    public static final String PROCESS_TIBCO_ADMINISTRATOR = "tibcoadmin.exe";

    /**
     * Tibco Administrator Component list
     */
    public static final String[] TIBCOADMIN_COMPONENTS = {ADMINISTRATION_SERVER_COMPONENT};

    /**
     * Administrator Component Type list
     */
    public static final String[] TIBCOADMIN_COMPONENTS_TYPE = {ADMINISTRATION_SERVER_COMPONENT_TYPE};

    /**
     * TIBCO Administrator major and minor version numbers
     */
    public static final String[] TIBCOADMIN_COMPONENTS_VERSION =
    	{TSMVersion.TIBCO_VERSION_MAJOR + "." +
    		 TSMVersion.TIBCO_VERSION_MINOR};

    /**
     * TIBCO Administrator Component Maintenance Version list
     */
    public static final String[] TIBCOADMIN_COMPONENTS_MAINTENANCE_VERSION =
    	{"" + TSMVersion.TIBCO_VERSION_PATCH};

    /**
     *  By default do not show details
     */
    protected static boolean mShowDetails = false;

    /**
     * Prevent creation of instances of this class, because this class is just a
     * collections of static methods.
     */
    private AdministrationDomain() {
    }

    /**
     * Get getDefaultRelativeEntityStorePath
     * @return entity property store path
     */
    public static String getDefaultRelativeEntityStorePath() {
        return "AdministrationDomain.properties";
    }

    /**
     * Reports whether the current machine has a product whose type and version match an entry of
     * the administrator component lists. The domain and machine checks come first, so a store that
     * is missing or has no record for this machine answers false instead of throwing. It returns
     * true on the first match, so one matching product is enough.
     */
    public static synchronized boolean isTIBCOAdministratorInstalled() {
        if (AdministrationDomain.isInstalled() == false) {
            return false;
        }

        if (AdministrationDomain.isMachineInstalled() == false) {
            return false;
        }

        for (int i = 0; i < TIBCOADMIN_COMPONENTS_TYPE.length; i++) {
            String component_type = TIBCOADMIN_COMPONENTS_TYPE[i];
            // The version lists run parallel to the type lists, so index i must line up across
            // TIBCOADMIN_COMPONENTS, _TYPE, _VERSION and _MAINTENANCE_VERSION. The version here is
            // only "major.minor", so a product recorded with a different patch level still
            // matches.
            String machine_version = TIBCOADMIN_COMPONENTS_VERSION[i];
            Iterator iter = null;
            try {
                iter = AdministrationDomain.instance().getCurrentMachine().getProducts().iterator();
            }
            catch (EntityNotFoundException ex) {
                return false;
            }
            while (iter.hasNext()) {
                Product set = (Product) iter.next();
                if (set.getType().equals(component_type) && set.getVersion().equals(machine_version)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the domain is installed and the read-only domain can resolve a machine entity
     * for this host.
     */
    public static synchronized boolean isMachineInstalled() {
        if (AdministrationDomain.isInstalled() == false) {
            return false;
        }

        try {
            AdministrationDomain.instance().getCurrentMachine();
        }
        catch (EntityNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * Convenience function to check whether the domain is properly installed and configured.
     * @return true if the domain is installed on the local machine.
     * @throws ServerNotAvailableException if there is an error while attempting to connect to the repository.
     */
    public static synchronized boolean isInstalled() throws ServerNotAvailableException {
        // Both the local schema check and a readable store configuration must succeed. Any
        // exception from reading the domain counts as "not installed" rather than propagating.
        boolean defaultSchemaExists = EntityStoreManager.isInstalled(getDefaultRelativeEntityStorePath());
        try {
            return defaultSchemaExists && null != AdministrationDomain.instance().getEntityStoreConfiguration();
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Convenience function to check whether the domain is properly installed on the local machine.
     * @param checkAllStores passed on to the entity store manager's installation check.
     * @return true if the domain is installed on the local machine.
     * @throws ServerNotAvailableException if there is an error while attempting to connect to the repository.
     */
    public static synchronized boolean isInstalled(boolean checkAllStores) throws ServerNotAvailableException {
        boolean defaultSchemaExists = EntityStoreManager.isInstalled(getDefaultRelativeEntityStorePath(), checkAllStores);
        try {
            return defaultSchemaExists && null != AdministrationDomain.instance().getEntityStoreConfiguration();
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Gets the schema version number of the instance. (synchronized)
     * @return The schema version number
     */
    public static synchronized int getSchemaVersionNumber() {
        return EntityStoreManager.getSchemaVersionNumber(getDefaultRelativeEntityStorePath());
    }

    /**
     * Gets the version number of the specified schema.
     *
     * @param systemConnection the connection to the system schema instance
     * @param schema           the name of the schema to check
     * @return version number of the specified schema
     */
    public static synchronized int getSchemaVersionNumber(JdbcConnection systemConnection, String schema) {
        // The literal arguments identify this domain's tables and owning class in the database
        // store. They must stay consistent with how the schema was created, or the version lookup
        // will find nothing.
        return DBEntityStore.getCurrentSchemaVersionNumber(null, systemConnection, "Ad", schema, "com.tibco.pof.admindomain.AdministrationDomain");
    }

    /**
     * Reads the machine name from the entity store properties of the AdministrationDomain
     * @return machine name
     */
    public static String getMachineName() {
        try {
            // The "Machine" property names this host in the domain. installMachine,
            // updateAdminVersion and the current-machine lookups all depend on it.
            return EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath()).
                    getProperty("Machine");
        }
        catch (IOException ex) {
            // A failure to read the store properties is turned into an unchecked exception, so
            // callers need no IOException handling.
            throw new IllegalArgumentException(ex.toString());
        }
    }

    /**
     * Returns the read-only singleton instance of the domain.
     * @param context The authentication context to use.
     * @return The instance in the current process.
     */
    public static AdminDomain instance(AuthenticationContext context) {
        return (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), context, AdminDomainImpl.class);
    }

    /**
     * Returns the read-only singleton instance of this domain (as defined by the schema).
     * @param context The authentication context to use.
     * @param mutableDomainClassName the fully qualified class name of the mutable domain class which this domain is authoritative for.
     * @return The instance in the current process
     */
    public static AdminDomain instance(AuthenticationContext context, String mutableDomainClassName) {
        return (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), context,
                AdminDomainImpl.class, mutableDomainClassName);
    }


    /**
     * Returns the read-only singleton instance of the domain.
     * @return The instance in the current process.
     */
    public static AdminDomain instance() {
        return (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), null, AdminDomainImpl.class);
    }

    /**
     * Returns the read-only singleton instance of this domain (as defined by the schema).
     * @param mutableDomainClassName the fully qualified class name of the mutable domain class which this domain is authoritative for.
     * @return The instance in the current process
     */
    public static AdminDomain instance(String mutableDomainClassName) {
        return (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), null, AdminDomainImpl.class, mutableDomainClassName);
    }

    /**
     * Returns a mutable domain for the default mutable domain class (this is whatever was defined in the
     * properties schema file.
     *
     * @return a mutable domain for this class.
     */
    public static MutableAdminDomain getMutableDomain() {
        // The cast selects the AuthenticationContext overload; a bare null would be ambiguous
        // against the String overload.
        return getMutableDomain(null);
    }

    /**
     * Returns a mutable domain for the given mutable domain class name.
     *
     * @param mutableDomainClassName the fully qualified name of the mutable domain class
     * @return a mutable domain for the given class
     */
    public static MutableAdminDomain getMutableDomainByName(String mutableDomainClassName) {
        return getMutableDomainByName(null, mutableDomainClassName);
    }

    /**
     * Returns a mutable domain for the default mutable domain class (this is whatever was defined in the
     * properties schema file.
     *
     * @param context the authentication context
     * @return a mutable domain for this class.
     */
    public static MutableAdminDomain getMutableDomain(AuthenticationContext context) {
        // The mutable domain is always obtained through the unauthenticated read-only instance,
        // and the context is applied only to the mutable copy.
        return (MutableAdminDomain) instance().getMutableDomain(context);
    }

    /**
     * Returns a mutable domain for the given mutable domain class name.
     *
     * @param context the authentication context
     * @param mutableDomainClassName the fully qualified name of the mutable domain class
     * @return a mutable domain for the given class
     */
    public static MutableAdminDomain getMutableDomainByName(AuthenticationContext context, String mutableDomainClassName) {
        return (MutableAdminDomain) instance(mutableDomainClassName).getMutableDomain(context);
    }

    /**
     * Install the default AdministrationDomain and Machine
     */
    public static void install() throws EntityException, EntityAlreadyExistsException {
        // Order matters. The core objects must exist before the version steps run, and each step
        // compares the stored domain version, so a fresh install goes through 5.2, 5.3 and 5.4 in
        // turn.
        installCore();
        install_5_2();
        install_5_3();
        install_5_4();
    }
    
    /**
     * Runs the version upgrades on an existing domain.
     */
    public static void upgradeToCurrentVersion() throws EntityException, EntityAlreadyExistsException {
        // Each step skips itself once the stored version has reached its level. Running this on a
        // domain that is already current changes nothing.
        install_5_2();
        install_5_3();
        install_5_4();
    }
    
    /**
     * Install the default AdministrationDomain and Machine
     */
    private static void installCore() throws EntityException, EntityAlreadyExistsException {
        // Locks are cleared even when installation fails part way, so a retry is not blocked by
        // leftover EntityLock entities.
        try {
            AdministrationDomain.installAdministrationDomain();
            AdministrationDomain.installMachine();
            AdministrationDomain.installTIBCOAdministrator();
        }
        finally {
            cleanupLocks();
        }
    }
    
    /**
     * Marks all entity locks for deletion and commits the change.
     */
    static void cleanupLocks(){
        // Failures are only logged at debug level and never reach the caller, so this runs inside
        // installCore's finally block without hiding the original exception.
        try {
            MutableDomain domain = getMutableDomain();
            try {
                List locks = domain.getChildren(EntityLock.class);
                for (Iterator it = locks.iterator(); it.hasNext();) {
                    ((MutableEntity) it.next()).markForDeletion();                
                }
                // Commit is needed for the deletion marks to take effect. destroy then releases
                // the mutable copy whether or not the commit succeeded.
                domain.commit();
            } catch (Throwable t) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(t), null);
            }
            finally {
                if (domain != null) {
                    domain.destroy();
                }
            }
        } catch (Throwable t) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(t), null);
        } 
    }

    /** 
     * Install modules used by version 5.2 of the administrator server.
     */
    public static void install_5_2() throws EntityException, EntityAlreadyExistsException {
        // This step runs only when the stored version is below 5.2.0. Because it then sets the
        // version to 5.2.0, repeating it is a no-op.
        if (VersionNumber.getVersionNumber(AdministrationDomain.instance().getDomainVersion()) <
                VersionNumber.getVersionNumber("5.2.0")) {
            try {
                MutableAdminDomain domain = getMutableDomain();
                // Locking is turned off for the duration of the upgrade edits on this mutable
                // copy.
                domain.setLockingEnabled(false);
                AdministratorModelImpl.installCoreTIBCOAdministratorModules_5_2(domain);
                // Product versions are brought up to date before the domain version is raised, and
                // both changes go into the same commit.
                updateAdminVersion(domain);
                domain.setDomainVersion("5.2.0");
                domain.commit();
                domain.destroy();
            }
            catch (PluginException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                // Checked plugin and reflection failures are logged and rethrown unchecked with
                // only the message text, so the original stack trace survives only in the debug
                // log.
                throw new RuntimeException(ex.toString());
            }
            catch (IOException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (ClassNotFoundException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (InstantiationException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (IllegalAccessException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
        }
    }

    /**
     * Install modules used by version 5.3 of the administrator server.
     */
    public static void install_5_3()
            throws EntityException, EntityAlreadyExistsException {
        // Same pattern as install_5_2, gated on 5.3.0. It must run after install_5_2 so that
        // modules are layered in version order.
        if (VersionNumber.getVersionNumber(AdministrationDomain.instance().getDomainVersion()) <
                VersionNumber.getVersionNumber("5.3.0")) {
            try {
                MutableAdminDomain domain = getMutableDomain();
                domain.setLockingEnabled(false);
                AdministratorModelImpl.installCoreTIBCOAdministratorModules_5_3(domain);
                updateAdminVersion(domain);
                domain.setDomainVersion("5.3.0");
                domain.commit();
                domain.destroy();
            }
            catch (PluginException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (IOException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (ClassNotFoundException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (InstantiationException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
            catch (IllegalAccessException ex) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
                throw new RuntimeException(ex.toString());
            }
        }
    }
    

    /**
     * Updates the domain to version 5.4 of the administrator server.
     */
    public static void install_5_4()
            throws EntityException {
        // No modules are added at this level. Only the product versions and the domain version
        // marker are updated, so there are no checked plugin exceptions to translate.
        if (VersionNumber.getVersionNumber(AdministrationDomain.instance().getDomainVersion()) <
                VersionNumber.getVersionNumber("5.4.0")) {
            MutableAdminDomain domain = getMutableDomain();
            domain.setLockingEnabled(false);
            updateAdminVersion(domain);
            domain.setDomainVersion("5.4.0");
            domain.commit();
            domain.destroy();
        }
    }    

    /**
     * Creates the AdministrationDomain whose name is defined in the entity store property file.
     */
    public static void installAdministrationDomain() throws EntityException, EntityAlreadyExistsException {
        Properties props = null;
        try {
            props = EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath());
        }
        catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        // The "Domain" property must be present. Its value names the domain and is also recorded
        // on the administrator service configuration.
        String aName = props.getProperty("Domain");

        /* Make sure that the domain name does not start with AUTH_ */
        if (aName.startsWith("AUTH_")) {
            // The "AUTH_" prefix is rejected here before anything is created or committed.
            throw new EntityStoreException("Cannot start an AdministrationDomain name with AUTH_");
        }
                
        // Installing over an existing domain is refused, so install() cannot be run twice against
        // the same store.
        if (AdministrationDomain.isInstalled()) {
            throw new EntityAlreadyExistsException(Locale.getDefault(), aName);
        }
        // With null arguments the default mutable domain class from the schema properties is used,
        // because the read-only domain cannot be checked for existence yet.
        MutableAdminDomain domain = getMutableDomainByName(null, null);
        domain.setLockingEnabled(false);
        // An EntityHome keyed by the EntityLock class name gives locks a parent to live under.
        // cleanupLocks reads these children back by class.
        domain.addChild(EntityHomeImpl.class, EntityLock.class.getName());

        // The store configuration maps each domain interface to its implementation class. An
        // interface left out here cannot be instantiated from this domain's store.
        MutableEntityStoreConfiguration mobj = domain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, domain.getName());
        mobj.setImplementation("com.tibco.runtime.pool.ConnectionFactory", "com.tibco.pof.pool.ldap.LdapConnectionFactory");
        mobj.setImplementation(AccessControlList.class, AccessControlListImpl.class);
        mobj.setImplementation(RolePlugIn.class, StandardRoleMembershipConfig.class);
        mobj.setImplementation(ServiceConfiguration.class, ServiceConfigurationImpl.class);
        mobj.setImplementation(ServiceContainerBinding.class, ServiceContainerBindingImpl.class);
        mobj.setImplementation(Product.class, ProductImpl.class);
        mobj.setImplementation(DeploymentConfiguration.class, DeploymentConfigurationImpl.class);
        mobj.setImplementation(Machine.class, MachineImpl.class);
        mobj.setImplementation(ContainerConfiguration.class, ContainerConfigurationImpl.class);
        mobj.setImplementation(Region.class, RegionImpl.class);
        mobj.setImplementation(AuthenticationHandler.class, HttpSessionAuthenticationHandler.class);

        /**
         * Add implementations for classes that are used by the POF framework not the domain
         *
         */
        mobj.setImplementation(EntityLock.class, EntityLockImpl.class);
        // These mappings are needed by the entity framework itself, independent of the
        // administration model.
        mobj.setImplementation(EntityHome.class, EntityHomeImpl.class);
        mobj.setImplementation(EntityStoreConfiguration.class, EntityStoreConfigurationImpl.class);


		/*
		 *	Hard coded implementation for DomainConfig.
		 */
        mobj.setImplementation( DomainConfig.class, DomainConfigImpl.class );

        // Add the default Region
        domain.addChild(Region.class, domain.getName() + " Region");

        // The Rendezvous transport configuration is created as a named child, keyed by its
        // interface name.
        domain.addChild(TibrvRvdTransportConfigImpl.class, TibrvRvdTransportConfig.class.getName());

        try {
            // A failure to copy the store properties is only logged, and the domain is still
            // committed without them.
            mobj.setProperties(EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath()));
        }
        catch (IOException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
        }

        // When an authorization domain exists, each domain gets a store configuration for the
        // other, so both can resolve entities across stores. The reverse entry is added only if
        // the authorization domain does not already have one for this name.
        if (AuthorizationDomain.isInstalled()) {
            mobj = domain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class,
                    AuthorizationDomain.instance().getName());
            try {
                mobj.setProperties(EntityStoreManager.getEntityStoreProperties(
                        AuthorizationDomain.getDefaultRelativeEntityStorePath()));
            }
            catch (Exception ex) {
                throw new EntityStoreException("AdministrationDomain", ex);
            }
            if (null == AuthorizationDomain.instance().getEntityStoreConfigurationByName(domain.getName())) {
                MutableAuthDomain aDomain = AuthorizationDomain.getMutableDomain();
                mobj = aDomain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, domain.getName());
                try {
                    mobj.setProperties(EntityStoreManager.getEntityStoreProperties(
                            AdministrationDomain.getDefaultRelativeEntityStorePath()));
                }
                catch (Exception ex) {
                    throw new EntityStoreException("AdministrationDomain", ex);
                }
                // The authorization domain is committed before this domain. If this domain's
                // commit then fails, the cross reference in the authorization domain remains.
                aDomain.commit();
                aDomain.destroy();
            }
        }
        domain.commit();
        domain.destroy();
    }

    public static void removeMachine(UserContext context) throws
            EntityStoreException, IllegalArgumentException, EntityLockedException, EntityInvalidSyntaxException {

         	// Does nothing when this machine has no entity. Otherwise the machine is detached from
         	// every store configuration before it is deleted, so no configuration keeps a
         	// reference to a deleted entity.
         	if(isMachineInstalled()){
				MutableAdminDomain mutableDomain = getMutableDomain(context);
				MutableMachine m = mutableDomain.getCurrentMutableMachine();
				List col = mutableDomain.getEntityStoreConfigurations();
				for(Iterator it = col.iterator();it.hasNext();){
					MutableEntityStoreConfiguration conf = (MutableEntityStoreConfiguration) it.next();
					if(conf.getMachines().contains(m)){
						conf.removeMachine(m);
					}
				}
				m.markForDeletion();
				mutableDomain.commit();
				mutableDomain.destroy();
				}
    }

    /**
     * Initialize the Machine object in the static Administration Domain instance
     */
    public static void installMachine() throws EntityException {
        MutableAdminDomain mutableDomain = getMutableDomain();
        MutableMachine m = mutableDomain.addMachine(getMachineName());
        m.setNetwork(getDefaultNetwork(m.getIPAddress(), 24));

        if (AuthorizationDomain.isInstalled()) {
            MutableAuthDomain auth = AuthorizationDomain.getMutableDomain();
            MutableEntityStoreConfiguration config = auth.getMutableEntityStoreConfiguration();
            // The machine is registered with the authorization store configuration and committed
            // there first, then registered with this domain's own configuration.
            config.addMachine(m);
            auth.commit();
            auth.destroy();
        }
        MutableEntityStoreConfiguration config = mutableDomain.getMutableEntityStoreConfiguration();
        config.addMachine(m);
        mutableDomain.commit();
        mutableDomain.destroy();

    }

    /**
     * Initialize the TIBCO Administrator application in the AdministrationDomain
     * instance
     */
    public static void installTIBCOAdministrator() throws EntityException {
    	// Index 0 is used because the component lists currently hold a single entry.
    	installTIBCOAdministrator(TIBCOADMIN_COMPONENTS_VERSION[0], TIBCOADMIN_COMPONENTS_MAINTENANCE_VERSION[0]);
    }

    /**
     * Initialize the TIBCO Administrator application in the specified version.
     *
     * @param version version number
     * @param micVersion maintenance version
     */
    public static void installTIBCOAdministrator(String version, String micVersion) throws EntityException {
        try {

            MutableAdminDomain mutableDomain = getMutableDomain();
            mutableDomain.setLockingEnabled(false);
            // Requires installMachine to have committed already; otherwise the current machine
            // cannot be found.
            MutableMachine m = mutableDomain.getCurrentMutableMachine();

            // Configure Application Management
            EntityHome eh = (EntityHome) mutableDomain.addChild(
                    EntityHomeImpl.class, ApplicationConfigurationFolder.class.getName());
            MutableApplicationConfigurationFolder afh =
                (MutableApplicationConfigurationFolder) mutableDomain.addChild(
                ApplicationConfigurationFolderImpl.class, "Application Management");
            // The home's root points at the new folder, which makes "Application Management" the
            // top of the application configuration tree.
            eh.setRootID(afh.getID());
            // Configure Products
            MutableApplicationConfiguration app = afh.addApplicationConfiguration(ADMINISTRATION_SERVER_APPLICATION_CONFIGURATION);
            // Containers and services are added to the application's active deployment
            // configuration, which deploy() then uses.
            MutableDeploymentConfiguration dcTemp = (MutableDeploymentConfiguration) app.getActiveDeploymentConfiguration();
            // The administration server's web pages sign users in through its HTTP session handler.
            dcTemp.addAuthenticationHandler(HttpSessionAuthenticationHandler.class);

            for (int i = 0; i < TIBCOADMIN_COMPONENTS.length; ++i) {
                MutableProduct p = m.addProduct();
                p.setName(TIBCOADMIN_COMPONENTS_TYPE[i]);
                p.setType(TIBCOADMIN_COMPONENTS_TYPE[i]);
                p.setDisplayName(TIBCOADMIN_COMPONENTS[i]);
                // Add this feature
                MutableFeature f = p.addFeature(AdministrationDomain.ADMINISTRATION_SERVER_FEATURE_NAME);

                // Add container software and configuration
                MutableContainerSoftware cs = f.addContainerSoftware(AdministrationDomain.ADMINISTRATION_SERVER_CONTAINER_SOFTWARE_NAME);
                MutableServiceSoftware ssw = f.addServiceSoftware(AdministrationDomain.ADMINISTRATION_SERVER_SERVICE_SOFTWARE_NAME);
                cs.addServiceSoftware(ssw);
                cs.setProcess(AdministrationDomain.PROCESS_TIBCO_ADMINISTRATOR);
                MutableContainerConfiguration cc = dcTemp.addContainerConfiguration(cs);
                cc.setName(AdministrationDomain.ADMINISTRATION_SERVER_CONTAINER_SOFTWARE_NAME);
                // Add default path, version and maintenance version.

              String homePath = System
                  .getProperty("TIBCO_ADMIN_HOME");
              // TIBCO_ADMIN_HOME takes precedence. An unset or empty value falls back to the TRA
              // home.
              if (homePath == null || homePath.length() == 0) {
                homePath = SystemEnvironment.getTRAHome();
              }
                p.setHomePath(homePath);
                p.setVersion(version);
                p.setMaintenanceVersion(micVersion);
                // Configuration
                MutableServiceConfiguration sc = null;
                // The administrator component gets the RepoService type; any other component gets
                // the generic service configuration.
                if (TIBCOADMIN_COMPONENTS[i].equals(ADMINISTRATION_SERVER_COMPONENT)) {
                    sc = dcTemp.addServiceConfiguration(RepoService.class);
                }
                else {
                    sc = dcTemp.addServiceConfiguration();
                }
                sc.setName(AdministrationDomain.TIBCOADMIN_COMPONENTS[i]);
                sc.setType(AdministrationDomain.TIBCOADMIN_COMPONENTS_TYPE[i]); // set type
                // Stores the raw "Domain" property from the live entity store, which requires the
                // mutable domain to be an AbstractEntityDomain.
                sc.setConfiguration(((AbstractEntityDomain) mutableDomain).getEntityStore().getProperties().getProperty("Domain"));
                // The result is discarded; only the call itself happens here.
                sc.getFaultToleranceConfig();
                // The binding ties this service to the container created above and takes the
                // service's name.
                sc.addServiceContainerBinding(cc, ssw).setName(sc.getName());
            }
            // deploy runs before the core modules are installed and before the commit, so
            // everything is persisted together.
            app.deploy("TIBCO Administrator installation");

            AdministratorModelImpl.installCoreTIBCOAdministratorModules(mutableDomain);

            mutableDomain.commit();
            mutableDomain.destroy();
        }
        catch (PluginException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            throw new RuntimeException(ex.toString());
        }
        catch (IOException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            throw new RuntimeException(ex.toString());
        }
        catch (ClassNotFoundException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            throw new RuntimeException(ex.toString());
        }
        catch (IllegalAccessException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            throw new RuntimeException(ex.toString());
        }
        catch (InstantiationException ex) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Raises every machine's administrator product to the current version and maintenance level.
     * Machines without that product are skipped, as are machines whose entities cannot be found.
     */
    protected static void updateAdminVersion(MutableAdminDomain domain) throws EntityNotFoundException {
        // Update version of TIBCO Administrator production to
        // latest version supported
        List machines = domain.getMachines();
        Iterator splittingMachineIter = machines.iterator();
        String currentMachine = getMachineName();
        while (splittingMachineIter.hasNext()) {
            Machine splittingMachine = (Machine) splittingMachineIter.next();
            Product p = null;
            try {
                p = splittingMachine.getProductByType(
                        TIBCOADMIN_COMPONENTS_TYPE[0]);
                if (null == p) {
                    continue;
                }
                MutableMachine mutableMachine = domain.getMutableMachineByName(splittingMachine.getMachineName());
                MutableProduct mp = mutableMachine.getMutableProductByName(p.getName());
                String oldVersion = mp.getVersion();
                mp.setVersion(TIBCOADMIN_COMPONENTS_VERSION[0]);
              	mp.setMaintenanceVersion(TIBCOADMIN_COMPONENTS_MAINTENANCE_VERSION[0]);
                // On this host the home path is recomputed from the environment. On other hosts it
                // can only be rewritten from the stored path.
                if (currentMachine.equals(splittingMachine.getMachineName())) {
                  String homePath = System
                      .getProperty("TIBCO_ADMIN_HOME");
                  if (homePath == null || homePath.length() == 0) {
                    homePath = SystemEnvironment.getTRAHome();
                  }
                  mp.setHomePath(homePath);
                }
                else {
                    String oldPath = mp.getHomePath();
                    //update the home path to use the new version
                    if (null != oldVersion && null != oldPath) {
                        //look for something like '/administrator/5.2.0/' or '/tra/5.2.0/' to replace with the new platform version
                        if (oldPath.indexOf("administrator/" + oldVersion) > 0 || oldPath.indexOf("tra/" + oldVersion) > 0) {
                            // The old version is used as a regular expression, so its dots match
                            // any character and every occurrence in the path is replaced. For
                            // example, "/opt/tibco/administrator/5.2/bin" becomes
                            // "/opt/tibco/administrator/5.3/bin" when the current version is 5.3.
                            // indexOf must be greater than 0, so a path that starts with the
                            // segment is left as it is.
                            mp.setHomePath(oldPath.replaceAll(
                                    oldVersion, TIBCOADMIN_COMPONENTS_VERSION[0]));
                        }
                        //other home path layouts are left as they are
                        else {
                            Logger.getLogger().debug("warnRole", LOG_CATEGORY, "Secondary home path left unchanged on machine " + splittingMachine.getMachineName(), null);
                        }
                    }
                }
            }
            catch (EntityNotFoundException ex) {
                // Skip machines whose entities cannot be found
            }
        }
    }

    /**
     * Returns whether details are shown
     *
     * @return true if details are shown,
     *         false otherwise
     */
    public static boolean isShowDetails() {
        return mShowDetails;
    }

    /**
     * Set the show details
     *
     * @param mShowDetails true for showing configuration details
     *                     false for not showing.
     */
    public static void setShowDetails(boolean mShowDetails) {
        AdministrationDomain.mShowDetails = mShowDetails;
    }

    private static String getDefaultNetwork(String ip, int subnet) {
        StringBuffer buf = new StringBuffer();
        try {
            StringTokenizer octets = new StringTokenizer(ip, ".");
            int i = 0;
            while (i++ < 4) {
                int octect = Integer.valueOf(octets.nextToken()).intValue();
                buf.append(octet2Byte(octect));
            }
        }
        catch (Exception ex) {
            throw new RuntimeException("Invalid IP address " + ip);
        }
        StringBuffer maskBuf = new StringBuffer();
        // Add the subnet bits
        int i = 0;
        // After this loop i equals subnet + 1, so the next loop adds 32 - subnet zeros and the
        // mask is always 32 characters long (for subnet 24, that is 8 zeros).
        while (i++ < subnet) {
            maskBuf.append("1");
        }
        // Add the host subset bits
        while (i++ <= 32) {
            maskBuf.append("0");
        }

        String mask = maskBuf.toString();
        StringBuffer network = new StringBuffer();
        // Each address bit is kept where the mask has a 1 and cleared where it has a 0.
        for (i = 0; i < 32; i++) {
            String me = mask.substring(i, i + 1);
            if (me.equals("1")) {
                network.append(buf.substring(i, i + 1));
            }
            else {
                network.append("0");
            }
        }
        return bits2IPAddress(network.toString());
    }

    /**
     * Produces exactly 8 binary digits, most significant first; for example, 37 gives "00100101".
     * Values from 0 to 255 convert exactly. A negative value gives all zeros, and a value above
     * 255 gives all ones.
     */
    private static String octet2Byte(int i) {
        int t = 128;
        StringBuffer buf = new StringBuffer();
        while (t > 0) {
            if (i >= t) {
                buf.append("1");
                i -= t;
            }
            else {
                buf.append("0");
            }
            t = t / 2;
        }
        return buf.toString();
    }

    /**
     * A 4-character input is read with weights 8, 4, 2, 1; any other input has its first eight
     * characters read with weights 128 down to 1, so "11000000" gives 192.
     */
    private static int bit2Octect(String bit) {
        if (bit.length() == 4) {
            return (Integer.valueOf(bit.substring(0, 1)).intValue() * 8) +
                    (Integer.valueOf(bit.substring(1, 2)).intValue() * 4) +
                    (Integer.valueOf(bit.substring(2, 3)).intValue() * 2) +
                    (Integer.valueOf(bit.substring(3, 4)).intValue());
        }
        return (Integer.valueOf(bit.substring(0, 1)).intValue() * 128) +
                (Integer.valueOf(bit.substring(1, 2)).intValue() * 64) +
                (Integer.valueOf(bit.substring(2, 3)).intValue() * 32) +
                (Integer.valueOf(bit.substring(3, 4)).intValue() * 16) +
                (Integer.valueOf(bit.substring(4, 5)).intValue() * 8) +
                (Integer.valueOf(bit.substring(5, 6)).intValue() * 4) +
                (Integer.valueOf(bit.substring(6, 7)).intValue() * 2) +
                (Integer.valueOf(bit.substring(7)).intValue());
    }

    /**
     * Expects exactly 32 characters and turns each 8-bit group back into a decimal octet.
     */
    private static String bits2IPAddress(String bits) {
        StringBuffer buf = new StringBuffer();
        buf.append(bit2Octect(bits.substring(0, 8)));
        buf.append(".");
        buf.append(bit2Octect(bits.substring(8, 16)));
        buf.append(".");
        buf.append(bit2Octect(bits.substring(16, 24)));
        buf.append(".");
        buf.append(bit2Octect(bits.substring(24, 32)));
        return buf.toString();
    }

    /**
     * Gets the instrument collection implementation.
     * <p>
     * @return The collection singleton instance
     */
    public static InstrumentCollection getInstrumentCollection() {
        return InstrumentCollectionFactory.getInstrumentCollection();
    }


    /**
     * Uninstalls configuration store, performs any cleanup operations associated
     * with the entity store.
     *
     * @param context the authentication context
     * @throws java.io.IOException if there's an error loading the configuration properties
     */
    public static void uninstall(AuthenticationContext context) throws IOException {
        EntityStoreManager.uninstall(getDefaultRelativeEntityStorePath(), context);
    }

    /**
     * Registers the audit log component with the entity store manager.
     * @param auditLogComponent the reference to the log component
     */
    public static void registerAuditLogComponent(String auditLogComponent) {
        EntityStoreManager.setAuditLogComponent(auditLogComponent);
    }

    /**
     * Shuts down any resources used to access this entity store within this class loader, if any.
     */
    public static void destroy(){
        // The class loader is logged because these resources are cached per loader.
        if ( Logger.getLogger().isRoleActive( "debugRole" )) {
            Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "Starting to destroy the all domain resources for classloader: " + AdministrationDomain.class.getClassLoader(), null );
        }
        /**
         * Clean everything related to this CL from static cache
         */
        EntityStoreManager.clearCache();
        ConsoleFactory.clearCache();

        /*
         All the background threads will be terminated now.
         */
        AbstractEntityStore.destroyBackgroundThreads();

        /*
         Destroy instrument collection
         */
        InstrumentCollectionFactory.destroyInstrumentCollection();

        if ( Logger.getLogger().isRoleActive( "debugRole" )) {
            Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "Finished destroying the all domain resources for classloader: " + AdministrationDomain.class.getClassLoader(), null );
        }
    }


}
