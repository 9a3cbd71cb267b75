/*
 * Mutable view of the administration domain that stages entity changes through a
 * MutableDomainChildFactory. commit, apply and rollback go to that factory, then to the
 * authorization domain if it is mutable and not destroyed. createAppDomainWithoutInit adds a
 * DomainConfig child holding copied store properties. initNewAppDomain completes those properties,
 * creates a repository instance when the store is repo-backed, and sets up the new AppDomain with
 * default implementations and store configurations shared with every other AppDomain. On the
 * client side, deployOnClient and undeployOnClient group binding URIs by OS process and run
 * container and binding plug-ins found by reflection. They then write out or delete the local DAT
 * and VFile copies. A separate path updates repository passwords and redeploys the applications
 * that use them.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.dd.repo.RepoInstanceConfiguration;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.object.SubstitutionVariable;
import com.tibco.objectrepo.util.IOUtilities;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.objectrepo.vfile.tibrepo.RepoVFileFactory;
import com.tibco.pof.admindomain.ActionsPlugIn;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentPlugIn;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DynamicKeyThreadLocal;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.Region;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableApplicationDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableContainerDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableMachine;
import com.tibco.pof.admindomain.build.MutableMachineDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableRegion;
import com.tibco.pof.admindomain.build.MutableRulebaseTemplate;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableSynchronizedFile;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler;
import com.tibco.pof.authorization.impl.AccessControlListImpl;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AbstractMutableChildFactory;
import com.tibco.pof.entity.impl.AppDomain;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.entity.impl.EntityHomeImpl;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.EntityStoreConfigurationImpl;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entity.impl.MutableAppDomain;
import com.tibco.pof.entity.impl.MutableDomainChildFactory;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityImporterImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.entitystore.tibrepo.TibRepoEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.pof.rendezvous.TibrvRvdTransportConfig;
import com.tibco.pof.rendezvous.impl.TibrvRvdTransportConfigImpl;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.security.dyn.LegacySupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;

/**
 * Mutable representation of the administration domain. Changes made through
 * this object are persisted by commit() or commitAndDestroy().
 */
public class MutableAdminDomainImpl extends AdminDomainImpl implements MutableAdminDomain, InternalMutableDomain {

    /**
     * Delegate for nearly every mutating call. The constructor also stores it in the inherited mCF
     * field. destroy() releases it and sets it to null; only rollback() checks for null, so the
     * other delegating methods need it to be set.
     */
    MutableDomainChildFactory childFactory;

    /**
     * Set through setIsUpdateDisabled(). When true, commit, commitAndDestroy, apply and rollback
     * throw UnsupportedOperationException, while store and delete return without doing anything.
     */
    boolean mIsUpdateDisabled = false;

    /**
     * The mutable authorization domain is created lazily with the default authentication context
     * and cached in mAuthDomain. validate, commit, apply and rollback only forward to it once it
     * has been obtained here or set by the base class.
     */
    @Override
    public AuthDomain getAuthorizationDomain() {
        if (mAuthDomain == null) {
            mAuthDomain = AuthorizationDomain.getMutableDomain(getDefaultAuthenticationContext());
        }

        return mAuthDomain;
    }

    @Override
    public AppDomain createAppDomain(String name) throws EntityStoreException,
            EntityAlreadyExistsException, IllegalArgumentException {
        // A null Properties makes createAppDomainWithoutInit copy the admin domain's own store
        // properties as the starting point.
        return createAppDomain(name, null);
    }

    @Override
    public AppDomain createAppDomain(String appDomainName, Properties properties)
            throws EntityStoreException, EntityAlreadyExistsException, IllegalArgumentException {

        // Two steps: first the DomainConfig child is added with its properties, then the AppDomain
        // is built from it. If initialization throws, the DomainConfig child stays added but is
        // not marked initialized.
        DomainConfig config = createAppDomainWithoutInit(appDomainName, properties);

        AppDomain appDomain = initNewAppDomain(config);

        return appDomain;

    }

    @Override
    public AppDomain initNewAppDomain(DomainConfig newDomainConfig) {

        // markInitialized() is called only at the end of this method, so a given DomainConfig can
        // be turned into an AppDomain once; later calls are rejected here.
        if (newDomainConfig.isInitialized()) {
            throw new IllegalArgumentException(
                    "Can not change an AppDomain's configuration once it has been saved.  Must delete and recreate it");
        }

        EntityStore entityStore = getEntityStore();

        // An explicit EntityStoreImplementation property must name exactly the admin domain
        // store's class, because the AppDomain uses the same kind of store. An absent property is
        // accepted.
        String userConfigImplementation = newDomainConfig.getConfigProps().getProperty(
                "EntityStoreImplementation");
        if (userConfigImplementation != null
                && !entityStore.getClass().getName().equals(userConfigImplementation)) {
            throw new IllegalArgumentException(
                    "Can not use a different type of storage for the AppDomain from the Admin Domain");
        }

        // props stays null when the store is not an AbstractEntityStore. In that case
        // createInstance and getReadOnlyEntityDomain below receive null, and the DomainConfig
        // keeps its original properties.
        Properties props = null;
        if (entityStore instanceof AbstractEntityStore) {
            AbstractEntityStore aes = (AbstractEntityStore) entityStore;
            // completeProperties fills in the store's remaining settings. The result is written
            // back to the DomainConfig so the saved configuration matches what the AppDomain is
            // opened with.
            props = aes.completeProperties(newDomainConfig.getConfigProps());
            newDomainConfig.setConfigProps(props);
        }

        // Only a repository-backed store needs a separate instance created before the domain can
        // be opened.
        if (entityStore instanceof TibRepoEntityStore) {
            TibRepoEntityStore tiberepoEntityStore = (TibRepoEntityStore) entityStore;

            // Create the store instance used by the AppDomain
            tiberepoEntityStore.createInstance(props, getDefaultAuthenticationContext());
        }

        // Now that we have the props, get the entity domain
        AppDomain appDomain = (AppDomain) EntityStoreManager
                .getReadOnlyEntityDomain(props, getDefaultAuthenticationContext(), AppDomain.class);

        // initAppDomain writes the defaults and commits. If it throws, markInitialized below is
        // skipped and the config stays uninitialized.
        initAppDomain(appDomain, props);

        newDomainConfig.markInitialized();

        return appDomain;
    }

    @Override
    public DomainConfig createAppDomainWithoutInit(String appDomainName, Properties properties)
            throws EntityStoreException, EntityAlreadyExistsException, IllegalArgumentException {

        // Duplicate names are rejected before any properties are copied or children added.
        if (null != getChildByName(DomainConfig.class, appDomainName)) {
            throw new EntityAlreadyExistsException(appDomainName);
        }

        Properties tmpProps = null;

        Properties appProps = null;
        // With no caller properties, the source is the admin domain's EntityStoreConfiguration if
        // it has one; otherwise it is the properties reported by the store itself.
        if (null == properties) {
            Properties entityStoreProps = null;
            EntityStoreConfiguration entityStoreConfig = getEntityStoreConfiguration();
            if (null != entityStoreConfig) {
                entityStoreProps = entityStoreConfig.getProperties();
            } else {
                entityStoreProps = getEntityStore().getProperties();
            }

            // Warning: Do not modify the props from the existing domain
            tmpProps = DomainConfigImpl.copyProperties(entityStoreProps);

        } else {
            // Caller properties are copied as well, so the keys set below never change the
            // caller's object.
            tmpProps = DomainConfigImpl.copyProperties(properties);
        }

        appProps = tmpProps;

        // The copied Domain key still names the source domain. It is replaced with the new
        // AppDomain's name.
        appProps.remove("Domain");
        appProps.setProperty("Domain", appDomainName);

        // DomainImplementation is set to the AppDomain class name, whatever the source properties
        // held.
        appProps.setProperty("DomainImplementation", AppDomain.class.getName());

        appProps.setProperty("tibcoadmin.database.useShortURI", "true");

        // For a repository URL, only the instance name is changed. It becomes "APP_" + admin
        // domain name + '_' + AppDomain name; for example, admin domain "Dev" and AppDomain
        // "Orders" give "APP_Dev_Orders". The URL is then rebuilt from the parsed SessionValues.
        String tibRepoUrl = appProps.getProperty("TIB_REPO_URL");
        if (null != tibRepoUrl) {
            SessionValues sessionValues;
            try {
                sessionValues = new SessionValues(tibRepoUrl, true);
                sessionValues.instanceName = "APP_" + getName() + '_' + appDomainName;
                appProps.setProperty("TIB_REPO_URL", sessionValues.toString());
            } catch (OperationFailedException e) {
                // A URL that SessionValues cannot parse becomes an EntityStoreException with a
                // fixed message. The OperationFailedException itself is not attached.
                throw new EntityStoreException("Bad domain repo url");
            }
        }

        // The DomainConfig is added through the child factory, so it becomes part of this domain's
        // pending changes like any other child.
        DomainConfig newDomainConfig = (DomainConfig) addChild(DomainConfig.class, appDomainName);

        newDomainConfig.setConfigProps(appProps);

        return newDomainConfig;
    }

    /**
     * Initializer for Application Domain
     */
    protected void initAppDomain(AppDomain appDomain, Properties properties) {
        // Sets up a new AppDomain's store configuration and default children, then commits the
        // AuthorizationDomain and the AppDomain. Both mutable domains are always destroyed in the
        // finally block. An EntityInvalidSyntaxException is logged and rethrown as an
        // EntityStoreException, so the caller does not mark the config as initialized.
        MutableAppDomain mutableAppDomain = (MutableAppDomain) appDomain.getMutableDomain();

        // Locking is turned off while the AppDomain is being set up
        mutableAppDomain.setLockingEnabled(false);

        // This is the AppDomain's own store configuration, named after the AppDomain. Some rules
        // in the block below refer to it, and it is also copied into the authorization domain and
        // into other AppDomains.
        MutableEntityStoreConfiguration esc = null;

        /*****************************************************
         * EntityStoreConfigurations
         *****************************************************/

        esc = mutableAppDomain.getMutableEntityStoreConfiguration();
        // An AppDomain opened from fresh properties may not have its own configuration yet; it is
        // created under the AppDomain's name.
        if (null == esc) {
            esc = mutableAppDomain.addEntityStoreConfiguration(
                    EntityStoreConfigurationImpl.class, mutableAppDomain.getName());
        }
        // Binds each interface type to the implementation class recorded for this store. The first
        // binding is keyed by class name strings rather than Class objects.
        esc.setImplementation("com.tibco.runtime.pool.ConnectionFactory",
                "com.tibco.pof.pool.ldap.LdapConnectionFactory");
        esc.setImplementation(AccessControlList.class, AccessControlListImpl.class);
        esc.setImplementation(RolePlugIn.class, StandardRoleMembershipConfig.class);

        esc.setImplementation(ServiceConfiguration.class, ServiceConfigurationImpl.class);

        esc.setImplementation(ServiceContainerBinding.class, ServiceContainerBindingImpl.class);

        esc.setImplementation(Product.class, ProductImpl.class);

        esc.setImplementation(DeploymentConfiguration.class, DeploymentConfigurationImpl.class);

        esc.setImplementation(Machine.class, MachineImpl.class);

        esc.setImplementation(ContainerConfiguration.class, ContainerConfigurationImpl.class);

        esc.setImplementation(Region.class, RegionImpl.class);

        esc.setImplementation(AuthenticationHandler.class, HttpSessionAuthenticationHandler.class);

        esc.setImplementation(EntityLock.class, EntityLockImpl.class);

        esc.setImplementation(EntityHome.class, EntityHomeImpl.class);

        esc.setImplementation(EntityStoreConfiguration.class, EntityStoreConfigurationImpl.class);

        esc.setImplementation(DomainConfig.class, DomainConfigImpl.class);

        /*****************************************************
         * end of EntityStoreConfigurations
         *****************************************************/

        // Default region and Rendezvous transport configuration
        mutableAppDomain.addChild(Region.class, mutableAppDomain.getName() + " Region");
        // Default children: one Region named "<AppDomain name> Region", and one Rendezvous
        // transport configuration whose name is the TibrvRvdTransportConfig interface name.
        mutableAppDomain.addChild(TibrvRvdTransportConfigImpl.class,
                TibrvRvdTransportConfig.class.getName());

        // The properties are copied key by key into a new Properties object. This lets UserID and
        // the Credential's string form be added from the default authentication context without
        // changing the map the caller passed. With null properties, esc keeps the properties it
        // already had.
        if (null != properties) {
            Properties tmpProps = new Properties();
            for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                tmpProps.setProperty(key, properties.getProperty(key));
            }

            tmpProps.setProperty("UserID", getDefaultAuthenticationContext().getUserName());
            tmpProps.setProperty("Credential",
                    getDefaultAuthenticationContext().getCredential().toString());
            properties = tmpProps;
            esc.setProperties(properties);
        }

        // Store configuration of this admin domain
        MutableEntityStoreConfiguration adminEsc;
        // The AppDomain needs a configuration named after this admin domain. A lookup can report
        // absence either by throwing or by returning null, so both cases create it.
        try {
            adminEsc = mutableAppDomain.getMutableEntityStoreConfigurationByName(getName());
        } catch (EntityNotFoundException enfe) {
            // create the esc if not there
            adminEsc = mutableAppDomain.addEntityStoreConfiguration(
                    EntityStoreConfigurationImpl.class, getName());
        }
        if (null == adminEsc) {
            // create the esc if not there
            adminEsc = mutableAppDomain.addEntityStoreConfiguration(
                    EntityStoreConfigurationImpl.class, getName());
        }
        // The admin domain's own store properties are copied in, so the AppDomain holds the
        // settings of the admin domain's store.
        adminEsc.setProperties(getEntityStoreConfiguration().getProperties());

        // AuthorizationDomain
        MutableEntityStoreConfiguration authEsc;
        // The same lookup-or-create pattern, this time for the configuration named after the
        // authorization domain instance. Its properties come from this admin domain's copy of that
        // configuration.
        String authDomainInstance = AuthorizationDomain.instance().getName();
        try {
            authEsc = mutableAppDomain
                    .getMutableEntityStoreConfigurationByName(authDomainInstance);
        } catch (EntityNotFoundException enfe) {
            // create the esc if not there
            authEsc = mutableAppDomain.addEntityStoreConfiguration(
                    EntityStoreConfigurationImpl.class, authDomainInstance);
        }
        if (null == authEsc) {
            // create the esc if not there
            authEsc = mutableAppDomain.addEntityStoreConfiguration(
                    EntityStoreConfigurationImpl.class, authDomainInstance);
        }
        authEsc.setProperties(getEntityStoreConfigurationByName(authDomainInstance)
                .getProperties());

        MutableAuthDomain mutableAuthDomain = null;
        try {
            String name = mutableAppDomain.getName();
            // The new AppDomain must also be known to the authorization domain. A configuration
            // named after the AppDomain is looked up there, created if missing, and filled with
            // esc's properties.
            mutableAuthDomain = AuthorizationDomain.getMutableDomain();
            MutableEntityStoreConfiguration oldAuthDomain = null;
            try {
                oldAuthDomain = (MutableEntityStoreConfiguration) mutableAuthDomain
                        .getEntityStoreConfigurationByName(name);
            } catch (Exception ignore) {
                oldAuthDomain = mutableAuthDomain
                        .addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, name);
            }
            if (null == oldAuthDomain) {
                // create the esc if not there
                oldAuthDomain = mutableAuthDomain
                        .addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, name);
            }
            oldAuthDomain.setProperties(esc.getProperties());

            // Order matters: the authorization domain is committed first, then every other
            // AppDomain is cross-registered and committed one by one, and the new AppDomain is
            // committed last. That last commit carries the entries propagateStoreConfigurations
            // added to it.
            mutableAuthDomain.commit();
            propagateStoreConfigurations(mutableAppDomain, esc);

            mutableAppDomain.commit();
        } catch (EntityInvalidSyntaxException se) {
            // A syntax error at any of the commits is logged and rethrown as an
            // EntityStoreException. This is what keeps initNewAppDomain from marking the config
            // initialized.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(se),
                    null);
            throw new EntityStoreException(getLogCategory(), se);
        } finally {
            // Both mutable domains are released whether the commits succeeded or not; the
            // AppDomain handle is non-null here because it was cast at the start.
            if (null != mutableAuthDomain) {
                mutableAuthDomain.destroy();
            }
            if (null != mutableAppDomain) {
                mutableAppDomain.destroy();
            }
        }

    }

    /**
     * Registers the EntityStoreConfiguration of the new AppDomain with every
     * other configured AppDomain, and copies the EntityStoreConfiguration of
     * each of those AppDomains into the new one.
     * 
     * @param newAppDomain
     *                Newly created AppDomain
     * @param srcEsc
     *                EntityStoreConfiguration of the newAppDomain
     */
    private void propagateStoreConfigurations(MutableAppDomain newAppDomain,
            MutableEntityStoreConfiguration srcEsc) {

        // Each configured AppDomain name is visited, the new one included. The new one is skipped
        // below because it must not get a configuration entry pointing at itself.
        for (Iterator itr = getAllAppDomainNamess(); itr.hasNext();) {

            String appDomain = (String) itr.next();

            if (appDomain.equals(newAppDomain.getName())) {
                continue;
            }

            MutableAppDomain destAppDomain = null;
            try {

                // Each other AppDomain is opened as its own mutable domain, committed on its own,
                // and destroyed in the finally block. A failure in one domain does not roll back
                // the others.
                destAppDomain = (MutableAppDomain) getAppDomain(appDomain).getMutableDomain();

                // A configuration named after the new AppDomain is added to the other domain and
                // committed at once. From then on, that domain holds the new domain's store
                // settings.
                MutableEntityStoreConfiguration destEsc = destAppDomain
                        .addEntityStoreConfiguration(EntityStoreConfigurationImpl.class,
                                newAppDomain.getName());
                destEsc.setProperties(srcEsc.getProperties());

                destAppDomain.commit();

                // get the entity store configuration from the configured
                // AppDomain(s). Make a copy of it, and add an entry to the
                // newly created AppDomain.
                MutableEntityStoreConfiguration mesource = newAppDomain
                        .addEntityStoreConfiguration(EntityStoreConfigurationImpl.class,
                                appDomain);

                EntityStoreConfiguration source = destAppDomain
                        .getEntityStoreConfigurationByName(appDomain);
                // If the other domain has no configuration under its own name, the entry added to
                // the new domain keeps its default properties, and only a debug message is
                // written.
                if (source != null) {
                    mesource.setProperties(source.getProperties());
                } else
                    getLogger().debug("debugRole", getLogCategory(),
                            "Missing configuration " + appDomain, null);
            } catch (Exception e) {
                // Failures are only logged, and the loop moves on. If the failure came before
                // destAppDomain.commit(), that domain does not get the new entry.
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),
                        null);

            } finally {
                if (null != destAppDomain) {
                    destAppDomain.destroy();
                }
            }
        }
    }

    @Override
    public void deleteAppDomain(String name) throws EntityStoreException, EntityNotFoundException {
        // A missing config raises EntityNotFoundException. An existing one is only marked for
        // deletion, and nothing else about the AppDomain or its store is touched here.
        DomainConfig dc = getAppDomainConfig(name);
        if (null != dc) {
            dc.markForDeletion();
        } else {
            throw new EntityNotFoundException(name);
        }
    }

    @Override
    public AuthenticationContext getApplicationLevelAuthenticationContext() {

        return childFactory.getApplicationLevelAuthenticationContext();
    }

    public MutableAdminDomainImpl(EntityStore entityStore, AuthenticationContext context) {
        // The base class is built first, with the same store and context. The child factory is
        // created only afterwards because it needs this fully built domain as its owner.
        super(entityStore, context);

        childFactory = new MutableDomainChildFactory(entityStore, this, context);

        // The inherited mCF field points to the same mutable factory, so base-class lookups and
        // this class's mutations share one factory.
        mCF = childFactory;
    }

    @Override
    public MutableMachine addMachine(Class machineImplementation) {
        // A null name leaves naming to addChild and the child factory.
        return addMachine(machineImplementation, null);
    }

    /**
     * Return a mutable application configuration folder representing the root
     * folder under which all applications can be deployed.
     */
    @Override
    public MutableApplicationConfigurationFolder getMutableRootApplicationConfigurationFolder() {
        // The cast works only if the base class returns a mutable folder, which depends on mCF
        // being the mutable factory set in the constructor; otherwise it throws
        // ClassCastException.
        return (MutableApplicationConfigurationFolder) getRootApplicationConfigurationFolder();
    }

    /**
     * Return a mutable application configuration representing the admin
     * server process itself.
     * 
     * @return MutableApplicationConfiguration representing the admin server
     */
    @Override
    public MutableApplicationConfiguration getMutableAdminServerApplicationConfiguration() {
        // Same cast rule as the root folder: the base class's admin server configuration must be a
        // mutable instance.
        return (MutableApplicationConfiguration) getAdminServerApplicationConfiguration();
    }

    @Override
    public MutableMachine addMachine(String name) {
        // Uses MachineImpl as the default implementation.
        return addMachine(MachineImpl.class, name);
    }

    @Override
    public MutableMachine addMachine(Class clazz, String name) {
        // The type check runs outside the try block, so a class that does not implement Machine
        // reaches the caller as an IllegalArgumentException rather than being wrapped.
        if (!Machine.class.isAssignableFrom(clazz))
            throw new IllegalArgumentException("Class " + clazz.getName()
                    + " must implement the Machine class ");
        try {
            MutableMachine result = (MutableMachine) addChild(clazz, name);
            // Each new machine gets the runtime agent home of the JVM doing the adding, from
            // SystemEnvironment.getTRAHome(), plus its monitoring configuration. Both happen
            // before the machine is returned.
            result.setTIBCORunTimeAgentHome(SystemEnvironment.getTRAHome());

            result.setMonitorConfiguration();
            return result;
        } catch (Exception e) {
            // Any failure, including a class that builds a non-MutableMachine, is logged with its
            // stack trace. It is then rethrown as a RuntimeException that carries only the
            // exception's text.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),
                    null);
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Create a new Region for this AdminDomain and return the mutable object
     * corresponding to that region
     * 
     * @param regionName
     *                Name of the Region to be created
     * 
     * @return Mutable Region object within this AdministrationDomain
     */
    @Override
    public MutableRegion addRegion(String regionName) {
        // Uses RegionImpl as the default implementation.
        return addRegion(RegionImpl.class, regionName);
    }

    /**
     * Create a new Region for this AdminDomain and return the mutable object
     * corresponding to that region
     * 
     * @param regionImpl
     *                Class corresponding to the Region implementation
     * @param regionName
     *                Name of the Region to be created
     * 
     * @return Mutable Region object within this AdministrationDomain
     */
    @Override
    public MutableRegion addRegion(Class regionImpl, String regionName) {
        // As with addMachine: a wrong type fails directly with IllegalArgumentException, and any
        // failure from addChild is logged and wrapped in a RuntimeException that carries only the
        // message text.
        if (!Region.class.isAssignableFrom(regionImpl))
            throw new IllegalArgumentException("Class " + regionImpl.getName()
                    + " must implement the Region class ");
        try {
            MutableRegion result = (MutableRegion) addChild(regionImpl, regionName);
            return result;
        } catch (Exception e) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),
                    null);
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Create new SynchronizedFile with given name that is a component of the
     * given Product type.
     * 
     * @param synchronizedFileType
     *                the kind of synchronizedFile
     * @param synchronizedFileName
     *                the name of synchronizedFile
     * @param inputStream
     *                the data to create file with
     * @param product
     *                the Product this SynchronizedFile is a component of
     * 
     * @return the MutableSynchronizedFile with the given name
     */
    @Override
    public SynchronizedFile addSynchronizedFile(Class synchronizedFileType,
            String synchronizedFileName, InputStream inputStream, Product product)
            throws IOException, IllegalArgumentException {
        // The size passed on is inputStream.available(), which is the number of bytes the stream
        // reports it can supply without blocking, not necessarily the full length of the data.
        return addSynchronizedFile(synchronizedFileType, synchronizedFileName, inputStream,
                product, inputStream.available());
    }

    @Override
    public SynchronizedFile addSynchronizedFile(Class synchronizedFileType,
            String synchronizedFileName, InputStream inputStream, Product product, long fileSize)
            throws IOException, IllegalArgumentException {

        // The checks run in order: type first, then a name clash within that type. Both throw
        // before anything is added, so a rejected call leaves the domain unchanged.
        if (!SynchronizedFile.class.isAssignableFrom(synchronizedFileType)) {
            throw new IllegalArgumentException("addSynchronizedFile failed: "
                    + "argument synchronizedFileImplementation " + synchronizedFileType.getName()
                    + " must implement the SynchronizedFile interface.");
        }

        if (getSynchronizedFile(synchronizedFileType, synchronizedFileName) != null) {
            throw new IllegalArgumentException("addSynchronizedFile failed: "
                    + "SynchronizedFile of type " + synchronizedFileType.getName()
                    + " with name " + synchronizedFileName + " already exists.");
        }

        // Content is read from the stream and tied to the product only after the child exists. An
        // IOException from setContent leaves the new child added but without content.
        MutableSynchronizedFile msf = (MutableSynchronizedFile) addChild(synchronizedFileType,
                synchronizedFileName);
        msf.setContent(inputStream, fileSize);
        msf.addComponentType(product);
        return msf;
    }

    /**
     * Get mutable Machine from its name.
     * 
     * @param machineName
     *                the machine name
     * @return the machine corresponding to the passed in name or null if no
     *         such machine
     */
    @Override
    public MutableMachine getMutableMachineByName(String machineName) {
        // Absence is reported as null instead of EntityNotFoundException.
        try {
            return (MutableMachine) getMachineByName(machineName);
        } catch (EntityNotFoundException enfe) {
            return null;
        }
    }

    /**
     * Get mutable Machine from its id
     * 
     * @param machineId
     *                the machine anchor id
     * @return the machine corresponding to the passed in id or null if no such
     *         machine
     */
    @Override
    public MutableMachine getMutableMachineByID(String machineId) {
        try {
            // Same conversion of EntityNotFoundException to null, keyed by anchor id.
            return (MutableMachine) getMachineByID(machineId);
        } catch (EntityNotFoundException enfe) {
            return null;
        }
    }

    /**
     * Get the mutable Machine corresponding to the machine on which this
     * program is running.
     * 
     * @return the Machine corresponding to the machine on which this program is
     *         running
     */
    @Override
    public MutableMachine getCurrentMutableMachine() {
        // Cast of the base-class lookup; it relies on that lookup going through the mutable
        // factory.
        return (MutableMachine) getCurrentMachine();
    }

    /********************************************************************************************/

    /**
     * @Synopsis Create new child entity with given name.
     * @param clazz
     *                the Class of the Entity you want
     * @param name
     *                the name of Entity you want
     * @return the Entity of given class with given name
     */
    @Override
    public MutableEntity addChild(Class clazz, String name) {
        // Every named child, whether a machine, region, file, template or store configuration, is
        // created through this single path into the child factory.
        return childFactory.addChild(clazz, name);
    }

    @Override
    public void removeBrokenChildURI(String uri) {
        // Delegated unchanged to the child factory.
        childFactory.removeBrokenChildURI(uri);
    }

    /**
     * @Synopsis Mutating method to add Entity instance to MutableDomain.
     * @param entity
     *                an entity to add to this Domain
     * @return true if the entity was added, false otherwise
     */
    @Override
    public boolean addChild(Entity entity) {
        // Adding an existing entity and removing one, below, are both recorded by the child
        // factory and return its result.
        return childFactory.addChild(entity);
    }

    /**
     * @Synopsis Mutating method to remove Entity instance from MutableDomain.
     * @param entity
     *                an entity to remove from this Domain
     * @return true if the entity was removed, false otherwise
     */
    @Override
    public boolean removeChild(Entity entity) {
        return childFactory.removeChild(entity);
    }

    @Override
    public void validate() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        // The staged entities are validated first, and the authorization domain is validated only
        // if it is mutable.
        childFactory.validate();

        if (mAuthDomain instanceof MutableDomain) {
            ((MutableDomain) mAuthDomain).validate();
        }
    }

    /**
     * @Synopsis Mutating method to commit Entity changes to stable storage.
     */
    @Override
    public int commit() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        // Throws rather than silently ignoring the call, unlike store() and delete().
        if (mIsUpdateDisabled) {
            throw new UnsupportedOperationException();
        }
        // The returned count comes from the child factory alone. The authorization domain's commit
        // result is discarded, and that commit is skipped once the authorization domain has been
        // destroyed.
        int result = childFactory.commit();

        if (mAuthDomain instanceof MutableDomain) {
            if (!((MutableAuthDomain) mAuthDomain).isDestroyed()) {
                ((MutableDomain) mAuthDomain).commit();
            }
        }
        return result;
    }

    @Override
    public int commitAndDestroy() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        if (mIsUpdateDisabled) {
            throw new UnsupportedOperationException();
        }
        // commitWithDestroy persists and releases the factory's state. The authorization domain is
        // then committed, and destroy() releases both, so this object cannot stage further changes
        // afterwards.
        int result = childFactory.commitWithDestroy();

        if (mAuthDomain instanceof MutableDomain) {
            if (!((MutableAuthDomain) mAuthDomain).isDestroyed()) {
                ((MutableDomain) mAuthDomain).commit();
            }
        }

        this.destroy();

        return result;
    }

    @Override
    public int apply() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        if (mIsUpdateDisabled) {
            throw new UnsupportedOperationException();
        }
        // apply has the same shape as commit: the child factory first, then the authorization
        // domain if it is mutable and still alive.
        int result = childFactory.apply();

        if (mAuthDomain instanceof MutableDomain) {
            if (!((MutableAuthDomain) mAuthDomain).isDestroyed()) {
                ((MutableDomain) mAuthDomain).apply();
            }
        }
        return result;
    }

    @Override
    public void rollback() {
        if (mIsUpdateDisabled) {
            throw new UnsupportedOperationException();
        }
        // This is the only transaction method that tolerates a null child factory, so rolling back
        // after destroy() does not fail on it.
        if (null != childFactory) {
            childFactory.rollback();
        }

        if (mAuthDomain instanceof MutableDomain) {
            if (!((MutableAuthDomain) mAuthDomain).isDestroyed()) {
                ((MutableDomain) mAuthDomain).rollback();
            }
        }
    }

    /**
     * @Synopsis add/replace an input stream in the entity store
     * @param uri
     *                the URI of entity to replace the given input stream
     * @param inputStream
     *                an input stream
     */
    @Override
    public void storeInputStream(String uri, InputStream inputStream, long size) {
        // The stream is handed to the child factory under the entity's URI, with the size as given
        // by the caller.
        childFactory.storeInputStream(uri, inputStream, size);
    }

    /**
     * @Synopsis remove a given input stream from the entity store
     * @param uri
     *                the URI of entity to remove input stream from
     */
    @Override
    public void removeInputStream(String uri) {
        // Delegated unchanged to the child factory.
        childFactory.removeInputStream(uri);
    }

    /**
     * @Synopsis record the fact that this entity has changed name in the entity
     *           store's entity name space
     */
    @Override
    public void renameEntity(String oldURI, String newURI) {
        // The rename is recorded in the child factory's name space for this transaction.
        childFactory.renameEntity(oldURI, newURI);
    }

    /**
     * @Synopsis Get the cached entity with given URI from this MutableDomain
     * @param uri
     *                URI of entity to get
     * @return A cached entity that has the given URI
     */
    @Override
    public Entity getCachedEntityByURI(String uri) {
        // Returns only what the child factory has cached; it does not fall back to the store.
        return childFactory.getCachedEntityByURI(uri);
    }

    /*******************************************************************************************/

    public MutableEntityStoreConfiguration getMutableEntityStoreConfigurationByName(String name)
            throws EntityNotFoundException {
        // Cast of the base-class lookup. It throws ClassCastException if the stored configuration
        // is not mutable, and EntityNotFoundException if no configuration has the name.
        return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(name);
    }

    /**
     * @Synopsis Get the EntityStoreConfiguration for this Domain.
     * @return the EntityStoreConfiguration named after this domain
     */
    @Override
    public MutableEntityStoreConfiguration getMutableEntityStoreConfiguration() {
        // The configuration named after this admin domain.
        return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(getName());
    }

    /**
     * @Synopsis Add EntityStoreConfiguration with given name to the Domain.
     * @param clazz
     *                implementation of the EntityStoreConfiguration
     * @param name
     *                name of EntityStoreConfiguration to be added
     * @return the mutable EntityStoreConfiguration that was added
     */
    @Override
    public MutableEntityStoreConfiguration addEntityStoreConfiguration(Class clazz, String name) {
        // The class must implement the mutable interface, which is stricter than the message says.
        // setDefaultImplementations is applied to each new configuration before it is returned.
        if (!MutableEntityStoreConfiguration.class.isAssignableFrom(clazz))
            throw new IllegalArgumentException("Class " + clazz.getName()
                    + " must implement the EntityStoreConfiguration class ");

        MutableEntityStoreConfiguration result = (MutableEntityStoreConfiguration) addChild(clazz,
                name);

        setDefaultImplementations(result);

        return result;
    }

    /*******************************************************************************************/

    @Override
    public void store(Entity entity) {
        // With updates disabled, store and delete are silently ignored instead of throwing.
        if (mIsUpdateDisabled) {
            return;
        }
        childFactory.store(entity);
    }

    @Override
    public void delete(Entity entity) {
        if (mIsUpdateDisabled) {
            return;
        }
        childFactory.delete(entity);
    }

    @Override
    public MutableEntity newEntity(Class clazz) {
        // Builds an unnamed entity of the given class through the shared static helper with this
        // domain as owner. Unlike addChild, it bypasses this domain's child factory.
        return AbstractMutableChildFactory.addChildHelper(clazz, null, this, null);
    }

    /*******************************************************************************************/

    @Override
    public ConnectionFactoryConfig addConnectionFactoryConfig(Class clazz) {
        // Connection factory configurations are added as unnamed children after the type check.
        if (!ConnectionFactoryConfig.class.isAssignableFrom(clazz))
            throw new IllegalArgumentException("Class " + clazz.getName()
                    + " must implement the ConnectionFactoryConfig class ");

        return (ConnectionFactoryConfig) addChild(clazz, null);
    }

    @Override
    public MutableMachine getMutableMachine() throws EntityNotFoundException {
        // Cast of the base-class getMachine(); EntityNotFoundException passes through.
        return (MutableMachine) getMachine();
    }

    /*******************************************************************************************/

    @Override
    public EntityImporter getEntityImporter(Reader reader) {
        // A new importer reads from the reader into this domain, so imported entities go through
        // this domain's own staging.
        return new EntityImporterImpl(this, reader);
    }

    /**
     * Perform all the actions named by the process and the bindings
     * 
     * @param actionsPlugInMethodName
     *                the method used to get the ActionsPlugIn classname
     * @param plugInMethodName
     *                the method used to get the deployment plug-in classname
     */
    private void deploy(OSProcess process, List relevantBindings,
            MutableContainerDeploymentStatus status, String actionsPlugInMethodName,
            String plugInMethodName) {

        // The plug-in class names are not fixed. The names of two getter methods are passed in and
        // called by reflection on the container software's concrete class; for example, with
        // "Deploy" they are getClientDeployActionsPlugInClassName and
        // getClientDeployPlugInClassName.
        ContainerSoftware containerSoftware = process.getContainerSoftware();

        if (containerSoftware == null) {
            // Every early exit follows the same pattern: the problem is recorded on the container
            // status, or only logged when there is no status, and the method returns without
            // marking the status as called.
            Exception e = new Exception("Missing ContainerSoftware for Container: " + process);

            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        }

        Method actionsPlugInMethod = null;
        try {
            // getMethod finds only public methods, including inherited ones, and the lookup uses
            // no parameter types.
            actionsPlugInMethod = containerSoftware.getClass().getMethod(actionsPlugInMethodName);
        } catch (NoSuchMethodException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        }

        String actionsPlugInClassName;
        try {
            // The getter's result is cast to String, so a getter returning another type ends in a
            // ClassCastException that is not caught here. deployListInternal catches it per
            // process.
            actionsPlugInClassName = (String) actionsPlugInMethod.invoke(containerSoftware);
        } catch (IllegalAccessException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        } catch (InvocationTargetException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        }

        Method plugInMethod = null;
        try {
            plugInMethod = containerSoftware.getClass().getMethod(plugInMethodName);
        } catch (NoSuchMethodException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        }

        String plugInClassName;
        try {
            plugInClassName = (String) plugInMethod.invoke(containerSoftware);
        } catch (IllegalAccessException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        } catch (InvocationTargetException e) {
            if (null != status) {
                status.setTSMUpdateStatus(e);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + e.toString(), null);
            }
            return;
        }

        // One variables map is shared by the begin actions, every binding action and the end
        // actions of this process, so values set by earlier actions can be read by later ones.
        Map variablesMap = new HashMap();

        ContainerDeploymentPlugIn containerPlugIn;
        ActionsPlugIn actionsPlugIn;
        boolean success;
        try {
            // Plug-in creation and the begin phase share one catch block. Any Throwable there is
            // recorded, and the binding and end phases are skipped.
            containerPlugIn = containerSoftware.getDeploymentPlugIn(process, plugInClassName);

            actionsPlugIn = containerSoftware.getActionsPlugIn(process, actionsPlugInClassName);

            success = beginPerformAction(containerPlugIn, actionsPlugIn, process, status,
                    variablesMap);
        } catch (Throwable t) {
            if (null != status) {
                status.setTSMUpdateStatus(t);
            } else {
                getLogger().debug("errorRole",
                        "No status in which to store exception " + t.toString(), null);
            }
            return;
        }

        // If a begin action failed, no binding or end actions run. The status is still marked as
        // called below.
        if (success) {
            performBindingActions(process, relevantBindings, status, containerPlugIn,
                    variablesMap, actionsPlugInMethodName, plugInMethodName);

            try {
                // End actions run only after all bindings have been processed. A Throwable at this
                // point is recorded and returns before the status is marked as called.
                endPerformAction(containerPlugIn, actionsPlugIn, process, status, variablesMap);
            } catch (Throwable t) {
                if (null != status) {
                    status.setTSMUpdateStatus(t);
                } else {
                    getLogger().debug("errorRole",
                            "No status in which to store exception " + t.toString(), null);
                }
                return;
            }
        }

        // Reached after a full run and also after a failed begin phase.
        status.setHasBeenCalled(true);
    }

    /**
     * Perform each action in the binding for the currently running process.
     * Failures are recorded in the binding's deployment status.
     */
    void performBindingActions(OSProcess process, List relevantBindings,
            MutableContainerDeploymentStatus status, ContainerDeploymentPlugIn containerPlugIn,
            Map variablesMap, String actionsPlugInMethodName, String plugInMethodName) {
        // Bindings are handled in list order. Each binding's status entry comes from the container
        // status, so bindings of this process record their outcomes under it.
        Iterator bindings = relevantBindings.iterator();
        while (bindings.hasNext()) {
            ServiceContainerBinding currentBinding = (ServiceContainerBinding) bindings.next();

            MutableServiceContainerBindingDeploymentStatus bindingDeploymentStatus = (MutableServiceContainerBindingDeploymentStatus) status
                    .getServiceContainerBindingDeploymentStatus(currentBinding);

            ServiceSoftware serviceSoftware = currentBinding.getServiceSoftware();

            // Bindings with no service software are skipped without recording anything and are not
            // marked as called.
            if (null == serviceSoftware) {
                continue;
            }

            Method bindingActionsPlugInMethod = null;
            try {
                // The same reflective lookup as for the container, using the same getter names on
                // the service software's class.
                bindingActionsPlugInMethod = serviceSoftware.getClass().getMethod(
                        actionsPlugInMethodName);
            } catch (NoSuchMethodException e1) {
                // Any failure to find or call the getters is recorded on this binding's status and
                // returns from the whole method, so later bindings in the list are not processed.
                bindingDeploymentStatus.setTSMUpdateStatus(e1);
                return;
            }

            String actionsPlugInClassName = null;
            try {
                actionsPlugInClassName = (String) bindingActionsPlugInMethod
                        .invoke(serviceSoftware);
            } catch (IllegalAccessException e) {
                bindingDeploymentStatus.setTSMUpdateStatus(e);
                return;
            } catch (InvocationTargetException e) {
                bindingDeploymentStatus.setTSMUpdateStatus(e);
                return;
            }

            Method bindingPlugInMethod = null;
            try {
                bindingPlugInMethod = serviceSoftware.getClass().getMethod(plugInMethodName);
            } catch (NoSuchMethodException e1) {
                bindingDeploymentStatus.setTSMUpdateStatus(e1);
                return;
            }

            String plugInClassName = null;
            try {
                plugInClassName = (String) bindingPlugInMethod.invoke(serviceSoftware);
            } catch (IllegalAccessException e) {
                bindingDeploymentStatus.setTSMUpdateStatus(e);
                return;
            } catch (InvocationTargetException e) {
                bindingDeploymentStatus.setTSMUpdateStatus(e);
                return;
            }

            ServiceContainerBindingDeploymentPlugIn plugIn;
            try {
                // Plug-in creation and the action list share the outer catch block. A Throwable
                // from either is recorded, and the binding is still marked as called.
                plugIn = serviceSoftware.getDeploymentPlugIn(currentBinding, plugInClassName);

                String names[] = serviceSoftware.getActionsPlugIn(currentBinding,
                        actionsPlugInClassName).getActions();

                // Actions run in the order getActions() returns. Each success is recorded under
                // its action name with a null Throwable.
                for (int j = 0; j < names.length; j++) {
                    try {
                        plugIn.performAction(currentBinding, names[j], containerPlugIn,
                                variablesMap);

                        bindingDeploymentStatus.setTSMUpdateStatus(names[j], null);
                    } catch (Throwable e) {
                        // The first failing action is recorded under its name and ends the method.
                        // This binding is then not marked as called, and later bindings are not
                        // processed.
                        bindingDeploymentStatus.setTSMUpdateStatus(names[j], e);
                        return;
                    }
                }

            } catch (Throwable t) {
                bindingDeploymentStatus.setTSMUpdateStatus(t);
            }
            bindingDeploymentStatus.setHasBeenCalled(true);
        }
    }

    private boolean beginPerformAction(ContainerDeploymentPlugIn thisPlugInAsArgument,
            ActionsPlugIn localPlugIn, OSProcess process, MutableContainerDeploymentStatus status,
            Map variablesMap) throws Throwable {
        // A null actions plug-in means there is nothing to begin, which counts as success.
        if (null == localPlugIn) {
            return true;
        }

        String[] actions = localPlugIn.getActions();

        for (int i = 0; i < actions.length; i++) {
            String currentActionName = actions[i];

            try {
                // With no container plug-in, each action is still recorded as successful without
                // anything being run.
                if (null != thisPlugInAsArgument) {
                    thisPlugInAsArgument.beginAction(process, currentActionName, variablesMap);
                }
                status.setTSMUpdateStatus(currentActionName, null);
            } catch (Throwable e) {
                // The first failure is recorded and stops the begin phase. The remaining actions
                // are not attempted, and the false result makes deploy skip the bindings and end
                // actions.
                status.setTSMUpdateStatus(currentActionName, e);
                return false;
            }
        }

        return true;
    }

    private void endPerformAction(ContainerDeploymentPlugIn thisPlugInAsArgument,
            ActionsPlugIn localPlugIn, OSProcess process, MutableContainerDeploymentStatus status,
            Map variablesMap) throws Throwable {

        // A null actions plug-in means there is nothing to end.
        if (null == localPlugIn) {
            return;
        }

        String[] actions = localPlugIn.getActions();

        for (int i = 0; i < actions.length; i++) {
            String currentActionName = actions[i];

            try {
                if (null != thisPlugInAsArgument) {
                    thisPlugInAsArgument.endAction(process, currentActionName, variablesMap);
                }
                status.setTSMUpdateStatus(currentActionName, null);
            } catch (Throwable e) {
                // Unlike the begin phase, a failed end action is recorded and the loop goes on, so
                // every end action is attempted.
                status.setTSMUpdateStatus(currentActionName, e);
            }
        }
    }

    @Override
    public void moveChild(Entity child) {
        // Delegated unchanged to the child factory.
        childFactory.moveChild(child);
    }

    /*******************************************************************************************/

    @Override
    public MutableRulebaseTemplate addRulebaseTemplate(String templateName, String templateType,
            String templateVersion, InputStream contents) {

        try {
            // The length is contents.available(). An IOException is wrapped in
            // EntityStoreException because this method declares no checked exceptions.
            return addRulebaseTemplate(templateName, templateType, templateVersion, contents,
                    contents.available());
        } catch (IOException e) {
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    @Override
    public MutableRulebaseTemplate addRulebaseTemplate(String templateName, String templateType,
            String templateVersion, InputStream contents, long length) {

        // The template is an unnamed child. Its file name, type and version are stored as
        // attributes, and the contents are read from the stream with the given length.
        MutableRulebaseTemplate mrt = (MutableRulebaseTemplate) addChild(RulebaseTemplateImpl.class,
                null);
        mrt.setFileName(templateName);
        mrt.setTemplateType(templateType);
        mrt.setVersion(templateVersion);
        mrt.setFileContents(contents, length);
        return mrt;
    }

    @Override
    public void deployOnClient(List _serviceContainerBindings) {
        try {
            // Every Throwable from a deploy is logged and dropped, so callers never see a failure
            // here. undeployOnClient does not catch anything.
            deployListInternal(_serviceContainerBindings, "Deploy");
        } catch (Throwable t) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t),
                    null);
        }
    }

    private void deployListInternal(List _serviceContainerBindings, String _direction) {
        // Group the bindings by their container process so each process is
        // handled once.
        Map processToServiceContainerBindingMap = new HashMap();

        if (getLogger().isRoleActive("debugRole")) {
            getLogger().debug("debugRole", getLogCategory(),
                    "Got called with method " + _direction + " with uris "
                            + _serviceContainerBindings, null);
        }
        Iterator iterator = _serviceContainerBindings.iterator();
        MutableApplicationDeploymentStatus status = null;
        Deployment deployment = null;
        OSProcess currentProcess = null;

        while (iterator.hasNext()) {
            // Each element is the URI of a ServiceContainerBindingRuntimeConfiguration; the result
            // of the lookup is cast without a check.
            String uri = (String) iterator.next();
            // lookup by uri
            ServiceContainerBindingRuntimeConfiguration runtimeConfiguration = (ServiceContainerBindingRuntimeConfiguration) getEntityByURI(uri);
            // The application deployment status and the Deployment come from the first URI only.
            // Later URIs are assumed to belong to the same deployment and do not change them.
            if (null == status) {
                status = (MutableApplicationDeploymentStatus) runtimeConfiguration
                        .getServiceRuntimeConfiguration().getDeployment()
                        .getActiveApplicationDeploymentStatus();
            }
            if (null == deployment) {
                deployment = runtimeConfiguration.getServiceRuntimeConfiguration().getDeployment();
            }

            ServiceContainerBinding parentBinding = runtimeConfiguration
                    .getServiceContainerBinding();
            // Runtime configurations without a parent binding, or bindings without an OS process,
            // are left out of the grouping and never deployed.
            if (null != parentBinding) {
                currentProcess = parentBinding.getOSProcess();

                if (null != currentProcess) {
                    // The HashMap is keyed by OSProcess, so grouping follows that class's equals
                    // and hashCode. With two URIs whose bindings share one process, that process
                    // gets a two-element list and is deployed once.
                    List serviceContainerBindingList = (List) processToServiceContainerBindingMap
                            .get(currentProcess);
                    if (null == serviceContainerBindingList) {
                        serviceContainerBindingList = new ArrayList();
                        processToServiceContainerBindingMap.put(currentProcess,
                                serviceContainerBindingList);
                    }
                    serviceContainerBindingList.add(parentBinding);
                }
            }
        }

        // For deployments using a symmetric key, pass the application's key
        // to the current thread
        if ("Deploy".equalsIgnoreCase(_direction)) {
            // The key is placed in a thread-local, so it applies only to work done on this thread
            // during the rest of the deployment.
            if (deployment.getDeploymentConfiguration().getSymmetricKeyUsing()) {
                DynamicKeyThreadLocal.setApplicationSymmetricKey(LegacySupport.initApplicationContext(
                        deployment.getApplicationConfiguration().getPathToApplication(), null));
            }
        }
        // Only the status of the machine this code runs on is handled. Containers are looked up
        // under that machine's deployment status.
        Machine machine = getMachine();
        MutableMachineDeploymentStatus machineStatus = (MutableMachineDeploymentStatus) status
                .getMachineDeploymentStatus(machine);
        String logActionType = "Attempting to " + _direction + " container ";
        String messageType = "debugRole";
        // The direction is built into the reflective getter names: "Undeploy" gives
        // getClientUndeployActionsPlugInClassName and getClientUndeployPlugInClassName.
        String methodGetActionsPlugInClass = "getClient" + _direction + "ActionsPlugInClassName";
        String methodGetPlugInClass = "getClient" + _direction + "PlugInClassName";
        if (null != machineStatus) {
            Set procs = processToServiceContainerBindingMap.keySet();
            Iterator itrProcs = procs.iterator();
            while (itrProcs.hasNext()) {
                currentProcess = (OSProcess) itrProcs.next();
                MutableContainerDeploymentStatus containerStatus = (MutableContainerDeploymentStatus) machineStatus
                        .getContainerDeploymentStatus(currentProcess);
                List serviceContainerBindingList = (List) processToServiceContainerBindingMap
                        .get(currentProcess);
                String processDescription = currentProcess + " with bindings "
                        + serviceContainerBindingList;
                // Each process has its own try block, so one container's failure is recorded on
                // its status and the remaining containers are still processed.
                try {
                    getLogger().debug(messageType, getLogCategory(),
                            logActionType + processDescription, null);
                    deploy(currentProcess, serviceContainerBindingList, containerStatus,
                            methodGetActionsPlugInClass, methodGetPlugInClass);
                } catch (Throwable t) {
                    getLogger().debug("errorRole", getLogCategory(),
                            "Failed to " + _direction + " container " + processDescription, null);
                    getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(t), null);
                    if (null != containerStatus) {
                        containerStatus.setTSMUpdateStatus(t);
                    } else {
                        getLogger().debug("errorRole",
                                "No container deployment status associated with machine status",
                                null);
                    }
                }
            }

            try {
                // The revision is required for the file step. If it is missing, the
                // IllegalArgumentException is caught below and stored on the machine status.
                DeploymentConfigurationRevision revision = status
                        .getDeploymentConfigurationRevision();
                if (null == revision) {
                    throw new IllegalArgumentException(
                            "Could not find a revision associated with status " + status);
                }
                DeploymentConfiguration deploymentConfiguration = revision
                        .getDeploymentConfiguration();

                // Deploy writes the DAT file and then the VFile directory, and Undeploy deletes
                // both. Any other direction changes no files but still marks the machine as
                // called.
                if ("Deploy".equalsIgnoreCase(_direction)) {
                    writeOutDatFile(deploymentConfiguration, machineStatus);
                    writeOutVFiles(deploymentConfiguration, machineStatus);
                } else if ("Undeploy".equalsIgnoreCase(_direction)) {
                    cleanupLocalFiles(deploymentConfiguration, machineStatus);
                }

                machineStatus.setHasBeenCalled(true);
            } catch (Throwable t) {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t),
                        null);

                // File failures are stored on the machine status instead of on any container
                // status.
                machineStatus.setStatus(t);
            }
        } else {
            getLogger().debug("errorRole",
                    "No machine status for machine " + machine.getName(), null);
        }
    }

    protected void cleanupLocalDat(DeploymentConfiguration deploymentConfiguration,
            MutableMachineDeploymentStatus machineStatus) {
        // The ".dat" suffix and the "_temp" name must match writeOutDatFile. For example, location
        // "/apps/x" gives "/apps/x.dat" and "/apps/x.dat_temp". Results of delete() are ignored.
        String localDatFileLocation = deploymentConfiguration.getLocalDatFileLocation(machineStatus
                .getMachineName());
        if (!localDatFileLocation.endsWith(".dat")) {
            localDatFileLocation = localDatFileLocation + ".dat";
        }
        String tmpDatFileLocation = localDatFileLocation + "_temp";

        File localFile = new File(localDatFileLocation);
        if (localFile.exists()) {
            localFile.delete();
        }

        File newFile = new File(tmpDatFileLocation);
        if (newFile.exists()) {
            newFile.delete();
        }
    }

    protected void cleanupLocalVFile(DeploymentConfiguration deploymentConfiguration,
            MutableMachineDeploymentStatus machineStatus) {
        String localVFileLocation = deploymentConfiguration
                .getLocalVFileLocation(machineStatus.getMachineName());
        // The ".tmp" sibling name must match the temporary directory used by writeOutVFiles.
        String tmpVFileLocation = localVFileLocation + ".tmp";

        IOUtilities.deleteDirectory(localVFileLocation);
        IOUtilities.deleteDirectory(tmpVFileLocation);
    }

    protected void cleanupLocalFiles(DeploymentConfiguration deploymentConfiguration,
            MutableMachineDeploymentStatus machineStatus) {
        // The VFile directories are removed first, then the DAT files.
        cleanupLocalVFile(deploymentConfiguration, machineStatus);
        cleanupLocalDat(deploymentConfiguration, machineStatus);
    }

    protected void writeOutVFiles(DeploymentConfiguration deploymentConfiguration,
            MutableMachineDeploymentStatus machineStatus) throws IOException {
        InputStream vfileInputStream = null;

        boolean renamed = false;

        try {
            FileContent vfileFileContent = null;
            // The configuration is read again by ID from the admin domain instance. The copy
            // passed in is used only for the local path and machine name.
            DeploymentConfiguration configFromRepo = (DeploymentConfiguration) AdministrationDomain
                    .instance().getChildByID(DeploymentConfiguration.class,
                            deploymentConfiguration.getID());
            if (null != configFromRepo) {

                // VFile
                if (configFromRepo.isSelectedRepoInstanceLocal()) {
                    // The VFile data is taken from the repository only when the selected
                    // repository instance is local; otherwise nothing is written.
                    vfileFileContent = configFromRepo.getApplicationDataFile("VFile");
                }
            }
            if (null != vfileFileContent) {
                vfileInputStream = vfileFileContent.getInputStream();

                // We need to unzip
                String localVFileLocation = deploymentConfiguration
                        .getLocalVFileLocation(machineStatus.getMachineName());
                String tmpVFileLocation = localVFileLocation + ".tmp";

                File tmpVFile = new File(tmpVFileLocation);

                // Clear the temporary directory before expanding into it
                if (IOUtilities.deleteDirectory(tmpVFile)) {
                    IOUtilities.expandZipInputStream(tmpVFile, new ZipInputStream(
                            new BufferedInputStream(vfileInputStream)));

                    // Now replace
                    File realVFile = new File(localVFileLocation);
                    // The existing directory is deleted before the rename, because renameTo onto
                    // an existing directory generally fails.
                    if (realVFile.exists()) {
                        IOUtilities.deleteDirectory(realVFile);
                    }

                    // Passwords are saved again in the temporary copy, before it replaces the real
                    // directory. Any failure here is ignored, and the rename still happens.
                    if (configFromRepo.getSymmetricKeyUsing()) {
                        String appPath = configFromRepo.getApplicationConfiguration()
                                .getPathToApplication();
                        try {
                            FileFactory fileFactory = new FileFactory("file://" + tmpVFile);
                            savePasswordDefaultVars(fileFactory, appPath);
                        } catch (Exception e) {
                        }
                    }
                    // The rename is the commit point. If it fails, cleanup runs and removes the
                    // temporary copy, and the old directory has already been deleted above.
                    if (tmpVFile.renameTo(realVFile)) {
                        renamed = true;
                    }
                }
            }
        } finally {

            // we need to ensure that we cleanup.
            if (!renamed) {
                // This also runs when the repository has no VFile content, or is not local, so any
                // local VFile directory left from before is removed in those cases.
                cleanupLocalVFile(deploymentConfiguration, machineStatus);
            }
        }

    }

    protected void writeOutDatFile(DeploymentConfiguration deploymentConfiguration,
            MutableMachineDeploymentStatus machineStatus) throws IOException, DataFormatException {
        InputStream datInputStream;

        boolean renamed = false;

        try {
            datInputStream = null;
            FileContent datFileContent = null;
            // As for the VFile, the configuration is read again by ID, and the DAT content is used
            // only when the selected repository instance is local.
            DeploymentConfiguration configFromRepo = (DeploymentConfiguration) AdministrationDomain
                    .instance().getChildByID(DeploymentConfiguration.class,
                            deploymentConfiguration.getID());
            if (null != configFromRepo) {

                // DAT file
                if (configFromRepo.isSelectedRepoInstanceLocal()) {
                    datFileContent = configFromRepo.getApplicationDataFile("DAT");
                }
            }
            if (null != datFileContent) {
                datInputStream = datFileContent.getInputStream();
                // A null stream leaves renamed false, so the finally block removes any existing
                // local DAT and temp files.
                if (null != datInputStream) {
                    // We need to inflate
                    Inflater ifl = new Inflater();
                    byte[] readBuffer = new byte[1024];
                    byte[] inflatedBuffer = new byte[1024];

                    String localDatFileLocation = deploymentConfiguration
                            .getLocalDatFileLocation(machineStatus.getMachineName());
                    if (!localDatFileLocation.endsWith(".dat")) {
                        localDatFileLocation = localDatFileLocation + ".dat";
                    }

                    String tmpDatFileLocation = localDatFileLocation + "_temp";

                    File tmpDatFile = new File(tmpDatFileLocation);
                    // Ensure that the path exists
                    tmpDatFile.getParentFile().mkdirs();

                    OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmpDatFile));

                    // total counts compressed bytes and totalInflated counts inflated bytes; both are
                    // used only for the debug message. As int counters they wrap if a stream
                    // passes 2^31-1 bytes.
                    int total = 0, totalInflated = 0;
                    int read;
                    // Each chunk read is handed to the inflater, and output is drained 1024 bytes
                    // at a time until the inflater asks for more input. Only then is the next
                    // chunk read.
                    while ((read = datInputStream.read(readBuffer)) >= 0) {
                        total += read;
                        ifl.setInput(readBuffer, 0, read);
                        while (!ifl.needsInput()) {
                            int written = ifl.inflate(inflatedBuffer);
                            totalInflated += written;
                            fos.write(inflatedBuffer, 0, written);
                        }
                    }
                    getLogger().debug("debugRole", getLogCategory(),
                            "Inflated " + total + " to " + totalInflated + " in DAT file", null);

                    // end() frees the inflater's native memory. The output is closed before the
                    // rename so that all buffered bytes are on disk.
                    ifl.end();
                    fos.close();

                    File realDatFile = new File(localDatFileLocation);
                    // The old DAT file is removed first so that the rename can take its place; the
                    // result of delete() is not checked.
                    if (realDatFile.exists()) {
                        realDatFile.delete();
                    }
                    if (tmpDatFile.renameTo(realDatFile)) {
                        renamed = true;
                    }
                    // When the deployment uses a symmetric key, password variables are saved again
                    // under the application's context. The factory points at the real DAT
                    // location, which holds the inflated data after the rename above.
                    // Exceptions here are swallowed so that the deployed file is kept.
                    if (renamed && configFromRepo.getSymmetricKeyUsing()) {
                        String appPath = configFromRepo.getApplicationConfiguration()
                                .getPathToApplication();
                        try {
                            RepoVFileFactory repoFileFactory = new RepoVFileFactory(
                                    localDatFileLocation);
                            savePasswordDefaultVars(repoFileFactory, appPath);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } finally {

            // The temp and real DAT files are deleted whenever the rename did not happen,
            // including when there was no DAT content at all.
            if (!renamed) {
                cleanupLocalDat(deploymentConfiguration, machineStatus);
            }
        }
    }

    /**
     * Saves the password substitution variables again within the encryption
     * context of the given application, then saves and releases the factory.
     * 
     * @param factory
     * @param appPath
     * @throws Exception
     */
    private void savePasswordDefaultVars(VFileFactory factory, String appPath) throws Exception {
        ObjectProvider provider = new ObjectProvider(factory);
        // The project ID is read through the provider from the same factory it was built on, and
        // all default variables of that project are loaded.
        String projectID = provider.getProjectId(factory);

        SubstitutionVariable[] array = provider.getAllDefaultVars(projectID);
        // The application context is started before any value is written, so the password values
        // set below are saved within that application's context.
        LegacySupport.startApplicationContext(appPath);
        for (int i = 0; i < array.length; i++) {
            SubstitutionVariable variable = array[i];
            // Only variables of type "Password" are written again. Each keeps its name, value,
            // description, settable flags and constraint, so only the stored form changes.
            if ("Password".equals(variable.getType())) {
                String value = variable.getValue();
                provider.setDefaultVar(variable.getName(), value, variable
                        .getDescription(), variable.isDeploymentSettable(), variable
                        .isServiceSettable(), "Password",
                        variable.getConstraint(), projectID);
            }
        }
        // The variables are saved before the context ends, so the saved values were produced
        // inside it.
        provider.saveDefaultVars(projectID);
        LegacySupport.endApplicationContext(appPath);
        // Only two factory kinds are handled. A factory that is not a FileFactory is cast to
        // RepoVFileFactory, and any other type throws ClassCastException.
        if (factory instanceof FileFactory) {
            ((FileFactory) factory).save();
        } else {
            ((RepoVFileFactory) factory).save();
        }
        // The provider is released before the factory it reads from.
        provider.destroy();
        factory.destroy();
    }

    @Override
    public void undeployOnClient(List _serviceContainerBindings) {
        // Unlike deployOnClient, failures outside the per-process and file-step handlers reach the
        // caller.
        deployListInternal(_serviceContainerBindings, "Undeploy");
    }

    @Override
    public void destroy() {
        // The null checks make destroy() safe to repeat, which finalize() relies on. After the
        // first call, the child factory is gone.
        if (childFactory != null) {
            childFactory.destroy();
            childFactory = null;
        }

        // A mutable authorization domain is released and cleared, so a later
        // getAuthorizationDomain() would fetch a new one.
        if (mAuthDomain instanceof MutableDomain) {
            ((MutableDomain) mAuthDomain).destroy();
            mAuthDomain = null;
        }
    }

    //------------------------------------------------------------------------------
    // Entity methods from MutableDomain

    @Override
    public Iterator getInputStreamURIs(String type) {
        // Delegated unchanged to the child factory.
        return childFactory.getInputStreamURIs(type);
    }

    @Override
    public InputStream getInputStream(String uri) {
        try {
            // The checked IOException is wrapped in EntityStoreException, which this method throws
            // without declaring it.
            return childFactory.getInputStream(uri);
        } catch (IOException ioe) {
            throw new EntityStoreException(getLogCategory(), ioe);
        }
    }

    /**
     * @Synopsis Indicate whether or not locking is to be used
     * @param enabled
     *                true if locking is desired, false otherwise
     */
    @Override
    public void setLockingEnabled(boolean enabled) {
        // Locking and notification, below, are both settings of the child factory.
        childFactory.setLockingEnabled(enabled);
    }

    /**
     * @Synopsis Indicate whether or not change notification is enabled
     * @param enabled
     *                true if notification is enabled, false otherwise
     */
    @Override
    public void setNotificationEnabled(boolean enabled) {
        childFactory.setNotificationEnabled(enabled);
    }

    @Override
    public boolean getLockingEnabled() {
        // Locking counts as enabled when the transaction's disable flag is false.
        return !childFactory.getEntityTransaction().getDisableLocking();
    }

    @Override
    public EntityTransaction getEntityTransaction() {
        // The transaction belongs to the child factory; the marking and session queries below all
        // read from it.
        return childFactory.getEntityTransaction();
    }

    /**
     * remove entity with the given URI from internal cache
     * 
     * @param uri
     * @see MutableDomain#removeFromCache
     */
    @Override
    public boolean removeFromCache(String uri) {
        // Delegated unchanged to the child factory.
        return childFactory.removeFromCache(uri);
    }

    @Override
    public boolean isUpdateDisabled() {
        return mIsUpdateDisabled;
    }

    /**
     * Boolean utility to turn into a 'read-only' immutable domain. Updates are
     * NOT disabled by default.
     * 
     * @param b
     */
    @Override
    public void setIsUpdateDisabled(boolean b) {
        // Only this flag changes. Staged changes already in the child factory are kept.
        mIsUpdateDisabled = b;
    }

    @Override
    public void breakLock(Lockable mutableEntity) throws EntityStoreException {
        // Delegated unchanged to the child factory.
        childFactory.breakLock(mutableEntity);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the child factory and authorization domain if the object is collected without
        // destroy() having been called.
        destroy();
        super.finalize();
    }

    //------------------------------------------------------------------------------

    @Override
    public boolean isMarkedForStorage(String uri) {
        // Both marking checks, below, ask the current transaction about the URI.
        return getEntityTransaction().isMarkedForStorage(uri);
    }

    @Override
    public boolean isMarkedForDeletion(String uri) {
        return getEntityTransaction().isMarkedForDeletion(uri);
    }

    @Override
    public String getSessionID() {
        // The session ID is the current transaction's.
        return getEntityTransaction().getSessionID();
    }

    /**
     * @param eLock
     * @return true if this user is the holder of the lock
     * @see MutableDomain#isSameLockHolder(EntityLock)
     */
    @Override
    public boolean isSameLockHolder(EntityLock eLock) {
        // A context without a user name never holds a lock.
        String userName = getDefaultAuthenticationContext().getUserName();

        if (userName == null)
            return false;

        // When the lock's user name differs, the lock can still belong to this transaction if the
        // transaction id equals the lock's user name, '-', and the lock's session ID. For example,
        // lock user "admin" with session "s1" matches transaction id "admin-s1".
        if (!eLock.getUserName().equals(userName)) {
            // Otherwise the transaction id may be userName + '-' + sessionID
            if (getEntityTransaction() != null && getEntityTransaction().getTid() != null)
                return (getEntityTransaction().getTid().equals(eLock.getUserName() + '-'
                        + eLock.getSessionID()));
            else
                return false;
        }

        // compare session id
        if (!eLock.getSessionID().equals(getSessionID()))
            return false;

        // With matching user names, the lock is held only when the session IDs are also equal.
        return true;
    }

    /**
     * @see MutableDomain#copy(Entity)
     */
    @Override
    public MutableEntity copy(Entity entity) {
        // Copying and parent lookup, below, are delegated to the child factory.
        return childFactory.copy(entity);
    }

    /**
     * @see MutableDomain#getParent(Entity)
     */
    @Override
    public Entity getParent(Entity entity) {
        return childFactory.getParent(entity);
    }

    /**
     * Redeploys the applications that use the given user with its new
     * password.
     * 
     * @param userName
     * @param password
     * @return names of the redeployed application configurations
     * @throws EntityInvalidSyntaxException
     */
    @Override
    public Collection redeployAllAppsForUsers(String userName, String password)
            throws EntityInvalidSyntaxException {
        // A null user name returns an empty list without searching. A single user becomes a
        // one-entry map, with a fixed postponement reason and a timeout of -1 passed on to deploy.
        if (null == userName ) {
            return new ArrayList();
        }
        HashMap userAndPasswordMap = new HashMap();
        userAndPasswordMap.put(userName, password);
        return redeployAllAppsForUsers(userAndPasswordMap,
          "Password changed for user " + userName, -1);
    }
    
    @Override
    public Collection redeployAllAppsForUsers(Map userAndPasswordMap,
      String postponedReason, int timeout) throws EntityInvalidSyntaxException {
        // Holds the names of the applications that were redeployed successfully, in the order they
        // were processed.
        Collection affectedAppConfiguration = new ArrayList();
        // Redeploy every application whose repository instance uses one of
        // the named users, with the changed password
        Collection collectedApps = 
          getApplicationConfigurationsUsingUsers(userAndPasswordMap.keySet());
        Iterator iterator = collectedApps.iterator();
        while ( iterator.hasNext() ) {
            try {
                MutableApplicationConfiguration mac =
                  (MutableApplicationConfiguration) iterator.next();
                // An application is skipped when any link in the chain is missing: active
                // deployment configuration, configured archive, the named repository instance
                // descriptor, or its selected configuration.
                if ( null == mac ) {
                    continue;
                }
                MutableDeploymentConfiguration mdc =
                  mac.getMutableActiveDeploymentConfiguration();
                MutableApplicationArchive maa =
                  mdc.getMutableConfiguredApplicationArchive();
                if ( null == maa ) {
                    continue;
                }
                RepoInstance ri = 
                  (RepoInstance) maa.getDeploymentDescriptorByName(
                    RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                    "TIBCO BusinessWorks and Adapters Deployment Repository Instance"
                    );
                if ( null == ri ) {
                    continue;
                }
                RepoInstanceConfiguration ric =
                  ri.getSelectedRepoInstanceConfiguration();
                if ( null == ric ) {
                    continue;
                }
    
                // A match
                String intervenedPassword = 
                  (String) userAndPasswordMap.get( ric.getUserName() );
                if ( null == intervenedPassword ) {
                    continue;
                }
                // The password is set and the configuration is reassigned to the instance. The
                // deployment configuration is then marked for storage, and the whole domain is
                // committed before deploying, so the new password is persisted before this
                // application is redeployed.
                ric.setPassword( intervenedPassword.toCharArray() );               
                ri.setSelectedRepoInstanceConfiguration(ric);
                mdc.markForStorage();
                commit();
                getLogger().debug("debugRole", getLogCategory(),
                  "Redeploying application " + mac.getName(), null);
                mac.deploy( postponedReason, timeout );
                // The name is recorded only if deploy returns without throwing.
                affectedAppConfiguration.add(mac.getName());
            } catch (IOException ioe) {
                // Every failure, whether IOException, SAXException or any other Exception, is
                // logged in the same way, and the loop goes on to the next application.
                getLogger().debug("errorRole", getLogCategory(),
                  Logger.getExceptionStackTrace(ioe), null);
            }catch (SAXException se) {
                getLogger().debug("errorRole", getLogCategory(),
                  Logger.getExceptionStackTrace(se), null);
            } catch (Exception e) {
                getLogger().debug("errorRole", getLogCategory(),
                  Logger.getExceptionStackTrace(e), null);
            }
        }
        return affectedAppConfiguration;
  }

    @Override
    public void setCachingDisabled(boolean b) {
        // Delegated unchanged to the child factory.
        childFactory.setCachingDisabled(b);
    }
}
