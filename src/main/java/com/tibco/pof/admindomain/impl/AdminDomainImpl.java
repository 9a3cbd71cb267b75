/*
 * Implements the administration domain on top of an entity store. The constructor checks the
 * store's schema version, and the lookup methods find machines, regions, containers, bindings,
 * application and deployment configurations, and app domains by name, ID or URI; most of them turn
 * a missing entity into an EntityNotFoundException. Synchronized-file support keeps one listener
 * per implementation class, held both in an instance map and in the global EntityListenerManager.
 * Authentication plugins come from the binding's service archive, with a lazily built HTTP-session
 * plugin as the fallback. The lazily opened Tibrv state and the cache scheduler are released by
 * destroy, and the nested Authorizable classes resolve access control lists through a domain.
 */
package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;

import com.tibco.archive.ApplicationArchive;
import com.tibco.dd.authentication.HttpSessionAuthenticationConfiguration;
import com.tibco.dd.authentication.RequiresAuthentication;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.infra.repository.MasterServerNotAvailableException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.DeployedStatus;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Region;
import com.tibco.pof.admindomain.RulebaseTemplate;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.impl.RepoInstanceEarLoadingPlugIn;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.ComponentDescriptorProvider;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationPlugIn;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationPlugIn;
import com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn;
import com.tibco.pof.authorization.impl.AccessControlListImpl;
import com.tibco.pof.authorization.impl.LazyAcl;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityListener;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.StringListMap;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.AppDomain;
import com.tibco.pof.entity.impl.DomainChildFactory;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.entity.impl.MutableDomainChildFactory;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.rendezvous.TibrvRvdTransportConfig;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.util.VersionNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Read-only administration domain. Mutable work goes through MutableAdminDomainImpl, which
 * getMutableDomainInstance and getMutableDomain hand out over the same kind of store and context.
 */
public class AdminDomainImpl extends AbstractEntityDomain implements
        AdminDomain {

    /**
     * Set only by getTibrvRvdTransport after Tibrv.open() succeeds, so destroy calls Tibrv.close()
     * only when this instance actually opened Tibrv, and then clears the flag again.
     */
    protected transient boolean mTibrvInit = false;

    /**
     * a map of listeners on synchronized files by implementation
     */
    protected transient Map mEntityListeners = new HashMap(11);

    /**
     * Built on the first call to getTibrvRvdTransport; every later call on this instance returns
     * the same transport object.
     */
    protected transient TibrvRvdTransport mTransport = null;

    /**
     * Static, so it is shared by every instance in the class loader. The constructor fills it on
     * first use, and later instances see it non-null and skip registering another FileContent
     * listener.
     */
    private static transient EntityListener fileContentRemovalListener = null;

    /**
     * for authentication where we need the HttpSession in a webapp
     */
    private transient AuthenticationPlugIn defaultAuthenticationPlugIn = null;

    /**
     * Stays null until clearApplicationConfigurationCaches is called. destroy terminates it and
     * resets it to null, so a later call can create a fresh scheduler.
     */
    private transient Scheduler cacheScheduler = null;

    /**
     * a global empty ACL for a Read operation
     */
    private static transient AccessControlListImpl mEmptyReadACL = new AccessControlListImpl();

    /**
     * a global empty ACL for a Write operation
     */
    private static transient AccessControlListImpl mEmptyWriteACL = null;

    /**
     * a global empty ACL for a Manage operation
     */
    private static transient AccessControlListImpl mEmptyManageACL = null;

    static {
        // The three shared empty ACLs differ only in their operation name: Read, Write, and Admin
        // for the manage ACL. The static initialiser creates the Write and Manage instances here
        // and sets the names once for the whole class.
        mEmptyReadACL.setOperation("Read");
        mEmptyWriteACL = new AccessControlListImpl();
        mEmptyWriteACL.setOperation("Write");
        mEmptyManageACL = new AccessControlListImpl();
        mEmptyManageACL.setOperation("Admin");
    }

    /**
     * Stores the entity store and installs a DomainChildFactory as mCF. getCachedEntityByURI
     * relies on the factory type installed here when it decides how to cast.
     */
    public AdminDomainImpl(EntityStore anEntityStore,
            AuthenticationContext aContext) {
        super(anEntityStore, aContext);
        mEntityStore = anEntityStore;
        mCF = new DomainChildFactory(this, anEntityStore);

        // Mutable subclasses skip the version check entirely. For a read-only store, a stored
        // version of 0 is taken as never recorded: the software's own version is written into the
        // store, so both checks below pass on a first use.
        if (!(this instanceof MutableDomain)) {
            int schemaVersionNumber = anEntityStore
                    .getCurrentSchemaVersionNumber();
            if (schemaVersionNumber == 0) {
                schemaVersionNumber = getSchemaVersionNumberInternal();
                anEntityStore.setCurrentSchemaVersionNumber(schemaVersionNumber);
            }
            // Software newer than the store fails with POF-12087. The arguments are the software
            // version string followed by the repository version string, both derived through
            // getTRAVersion.
            if (getSchemaVersionNumberInternal() > schemaVersionNumber) {
                String repositoryMajorMinor = getTRAVersion(schemaVersionNumber);
                String softwareMajorMinor = getTRAVersion(getSchemaVersionNumberInternal());
                throw new EntityStoreException("POF-12087", new Object[] {
                        softwareMajorMinor, repositoryMajorMinor });
            }
            // Reached only when the store's version is not lower than the software's, so any
            // remaining inequality means the store is newer, and it fails with POF-12088.
            if (getSchemaVersionNumberInternal() != schemaVersionNumber) {
                String repositoryMajorMinor = getTRAVersion(schemaVersionNumber);
                String softwareMajorMinor = getTRAVersion(getSchemaVersionNumberInternal());
                throw new EntityStoreException("POF-12088", new Object[] {
                        softwareMajorMinor, repositoryMajorMinor });
            }
        }
        // remove cached uploaded application archives when they are removed
        if (fileContentRemovalListener == null) {
            // Registered for FileContent.class only, so the FileContentRemoval callbacks fire for
            // removals of FileContent entities and not for other entity types.
            fileContentRemovalListener = new FileContentRemoval();
            EntityListenerManager.addEntityListener(FileContent.class,
                    fileContentRemovalListener);
        }
    }

    /**
     * Factory hook for the base class. It returns the same kind of object as getMutableDomain, a
     * MutableAdminDomainImpl bound to the given store and context.
     */
    protected MutableDomain getMutableDomainInstance(EntityStore ies,
            AuthenticationContext mutableUC) {
        return new MutableAdminDomainImpl(ies, mutableUC);
    }

    // overrides AbstractEntityDomain
    @Override
    public Entity getCachedEntityByURI(String anURI) {
        // The cache lookup is dispatched on the concrete factory type. A read-only domain holds
        // the DomainChildFactory set in the constructor, and any factory that is neither of the
        // two known types is rejected with IllegalArgumentException.
        if (mCF instanceof DomainChildFactory) {
            return ((DomainChildFactory) mCF).getCachedEntityByURI(anURI);
        } else if (mCF instanceof MutableDomainChildFactory) {
            return ((MutableDomainChildFactory) mCF).getCachedEntityByURI(anURI);
        } else {
            throw new IllegalArgumentException("Unrecognized ChildFactory "
                    + mCF);
        }
    }

    /**
     * @see com.tibco.pof.entity.impl.AbstractEntityDomain#getSchemaVersionNumberInternal()
     */
    protected int getSchemaVersionNumberInternal() {
        // The version string is turned into a long by VersionNumber and narrowed to an int. The
        // constructor writes this same int into a fresh store and compares it with the stored
        // value.
        return new Long(VersionNumber.getVersionNumber("0.0.5.1")).intValue();
    }

    /**
     * implements AdminDomain
     *
     * @return
     */
    public List getMachines() {
        // Returns every Machine child of this domain, as provided by the inherited getChildren.
        return getChildren(Machine.class);
    }

    /**
     * implements AdminDomain
     *
     * @param aName
     * @return
     * @throws EntityNotFoundException
     */
    public Machine getMachineByName(String aName)
            throws EntityNotFoundException {

        // getChildByName returns null when nothing matches, and the null becomes a checked
        // EntityNotFoundException. Name lookups in this class pass false as the last argument and
        // ID lookups pass true.
        Machine theEntity = (Machine) getChildByName(Machine.class, aName);
        if (theEntity == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), Machine.class, aName, null, false);
        }
        return theEntity;
    }

    /**
     * @param anId
     * @return a Machine
     * @throws EntityNotFoundException
     */
    public Machine getMachineByID(String anId) throws EntityNotFoundException {
        // Same pattern as getMachineByName, but keyed by entity ID, so the last constructor
        // argument is true.
        Machine theEntity = (Machine) getChildByID(Machine.class, anId);
        if (theEntity == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), Machine.class, anId, null, true);
        }
        return theEntity;
    }

    // implements AdminDomain
    /**
     * get the current <code>Machine</code> entity; throws a RuntimeException
     * if this machine has no definition in this AdminDomain.
     *
     * @return the current machine entity
     */
    public Machine getMachine() {
        // Kept as an alias of getCurrentMachine. Both throw a RuntimeException rather than a
        // checked exception when the machine is missing.
        return getCurrentMachine();
    }

    /**
     * get the current <code>Machine</code> entity; throws a RuntimeException
     * if this machine has no definition in this AdminDomain.
     *
     * @return the current machine entity
     */
    public Machine getCurrentMachine() {
        try {
            // The machine name comes from AdministrationDomain.getMachineName(). A missing machine
            // is rethrown as a RuntimeException whose message is the toString of the
            // EntityNotFoundException.
            return getMachineByName(AdministrationDomain.getMachineName());
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     *
     * @return the DeploymentConfiguration of the current container
     * @throws EntityNotFoundException
     */
    public DeploymentConfiguration getCurrentDeploymentConfiguration()
            throws EntityNotFoundException {
        // Resolves the current container first, so the container's EntityNotFoundException reaches
        // the caller unchanged when TIBCO_OSPROCESS is unset or unknown.
        return getCurrentContainer().getDeploymentConfiguration();
    }

    /**
     * get the <code>OSProcess</code> entity
     *
     * @return the current container entity
     * @exception EntityNotFoundException
     */
    public ContainerConfiguration getCurrentContainer()
            throws EntityNotFoundException {
        // The container ID is taken from the TIBCO_OSPROCESS system property. A null or empty
        // value skips the lookup and reaches the final throw; building that message calls
        // getCurrentMachine, which can itself throw a RuntimeException first.
        String theId = System.getProperty("TIBCO_OSPROCESS");
        if (theId != null && theId.length() > 0) {
            // The lookup is keyed on OSProcess.class, and the result is cast to
            // ContainerConfiguration, so the stored child must implement both.
            ContainerConfiguration theEntity = (ContainerConfiguration) getChildByID(
                    OSProcess.class, theId);
            if (theEntity == null) {
                throw new EntityNotFoundException(
                        getDefaultAuthenticationContext().getLocale(),
                        OSProcess.class, theId, null, true);
            }
            return theEntity;
        }

        throw new EntityNotFoundException(getDefaultAuthenticationContext()
                .getLocale(), "No Container entities have been created on machine "
                + getCurrentMachine().getName());
    }

    /**
     * get the <code>ServiceContainerBinding</code> entity for the current JVM
     *
     * @return the current <code>ServiceContainerBinding</code>
     * @exception EntityNotFoundException
     */
    public ServiceContainerBinding getCurrentServiceContainerBinding()
            throws EntityNotFoundException {
        // The binding URI is read from the TIBCO_BINDING system property. A null or empty value is
        // handled by getServiceContainerBindingByURI, which throws EntityNotFoundException.
        ServiceContainerBinding theEntity = getServiceContainerBindingByURI(System
                .getProperty("TIBCO_BINDING"));
        return theEntity;
    }

    /**
     * get the <code>ServiceContainerBinding</code> entity with the given
     * binding URI
     *
     * @return the <code>ServiceContainerBinding</code>
     * @exception EntityNotFoundException
     */
    public ServiceContainerBinding getServiceContainerBindingByURI(String uri)
            throws EntityNotFoundException {
        if (uri != null && uri.length() > 0) {
            // The URI must name a ServiceContainerBindingRuntimeConfiguration, and the binding is
            // reached through it. A child of another type at that URI fails with
            // ClassCastException instead of EntityNotFoundException.
            ServiceContainerBindingRuntimeConfiguration rtConfig = (ServiceContainerBindingRuntimeConfiguration) getChildByURI(uri);

            if (rtConfig == null) {
                throw new EntityNotFoundException(
                        getDefaultAuthenticationContext().getLocale(),
                        OSProcess.class, uri, null, true);
            }

            return rtConfig.getServiceContainerBinding();
        }

        throw new EntityNotFoundException(getDefaultAuthenticationContext()
                .getLocale(), "No binding uri found for this process");
    }

    /**
     * implements AdminDomain
     */
    public List getRegions() {
        return getChildren(Region.class);
    }

    /**
     * implements AdminDomain
     */
    public Region getRegionByName(String aName) throws EntityNotFoundException {
        Region theEntity = (Region) getChildByName(Region.class, aName);
        if (theEntity == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), Region.class, aName, null, false);
        }
        return theEntity;
    }

    public Region getRegionByID(String anId) throws EntityNotFoundException {
        Region theEntity = (Region) getChildByID(Region.class, anId);
        if (theEntity == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), Region.class, anId, null, true);
        }
        return theEntity;
    }

    // implements AdminDomain
    public ApplicationConfiguration getAdminServerApplicationConfiguration() {
        // The admin server's configuration is found by a fixed name in the root folder.
        // getRootApplicationConfigurationFolder throws IllegalArgumentException when the root
        // folder is missing, and a missing configuration is reported as a RuntimeException.
        String adminEarFileName = "TIBCO Servers";
        ApplicationConfigurationFolder rootAppFolder = getRootApplicationConfigurationFolder();
        ApplicationConfiguration theEntity = rootAppFolder
                .getApplicationConfigurationByName(adminEarFileName);

        // deal with a null entity
        if (theEntity == null) {
            throw new RuntimeException(
                    "Missing AdminServer ApplicationConfiguration");
        }
        return theEntity;
    }

    // implements AdminDomain
    public DeploymentConfiguration getAdminServerDeploymentConfiguration() {
        ApplicationConfiguration ac = getAdminServerApplicationConfiguration();
        // Only the active deployment of the admin server configuration is returned. When none is
        // active, the caller gets a RuntimeException, not null.
        DeploymentConfiguration dc = ac.getActiveDeploymentConfiguration();
        // deal with a null entity
        if (dc == null) {
            throw new RuntimeException(
                    "Missing AdminServer DeploymentConfiguration");
        }
        return dc;

    }

    /**
     * @see AdminDomain#getDirectory( Class)
     */
    public String getDirectory(Class synchronizedFileImplementation) {
        // The class must implement SynchronizedFile. The directory is read from a throwaway
        // instance made with newInstance(), so the class needs an accessible no-argument
        // constructor; any failure there, or inside getDirectory, is rethrown as
        // IllegalArgumentException.
        if (!SynchronizedFile.class
                .isAssignableFrom(synchronizedFileImplementation)) {
            throw new IllegalArgumentException("getDirectory failed: argument "
                    + "synchronizedFileImplementation "
                    + synchronizedFileImplementation.getName()
                    + " must implement the SynchronizedFile interface.");
        }
        try {
            Object theObject = synchronizedFileImplementation.newInstance();
            SynchronizedFile theFile = (SynchronizedFile) theObject;
            return theFile.getDirectory();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.toString());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.pof.admindomain.AdminDomain#synchronizeFiles(
     * java.lang.Class)
     */
    public List synchronizeFiles(Class synchronizedFileImplementation)
            throws IOException {
        // The result collects absolute file names, not entities, and only for files whose
        // synchronize() call returned true.
        List theSynchronizedFiles = new ArrayList();
        if (!SynchronizedFile.class
                .isAssignableFrom(synchronizedFileImplementation)) {
            throw new IllegalArgumentException("synchronizeFile failed: "
                    + "argument synchronizedFileImplementation "
                    + synchronizedFileImplementation.getName()
                    + " must implement the SynchronizedFile interface.");
        }

        // The match uses isAssignableFrom, so subclasses of the given class count too; passing
        // SynchronizedFile.class itself selects every child. An IOException from one file stops
        // the loop and propagates, and the names collected so far are dropped.
        List theFiles = getChildren(SynchronizedFile.class);
        for (Iterator i = theFiles.iterator(); i.hasNext();) {
            SynchronizedFile theFile = (SynchronizedFile) i.next();
            if (synchronizedFileImplementation.isAssignableFrom(theFile
                    .getClass())) {
                if (theFile.synchronize()) {
                    theSynchronizedFiles.add(theFile.getAbsoluteFileName());
                }
            }
        }
        return theSynchronizedFiles;
    }

    // implements AdminDomain
    public synchronized void startSynchronizingFiles(
            Class synchronizedFileImplementation) {
        // Synchronized so that the map check and the registration cannot interleave with
        // stopSynchronizingFiles. A second start for the same class finds the existing listener
        // and changes nothing.
        if (!SynchronizedFile.class
                .isAssignableFrom(synchronizedFileImplementation)) {
            throw new IllegalArgumentException(
                    "startSynchronizingFiles failed: argument "
                            + "synchronizedFileImplementation "
                            + synchronizedFileImplementation.getName()
                            + " must implement the " + "SynchronizedFile interface.");
        }

        EntityListener theListener = (EntityListener) mEntityListeners
                .get(synchronizedFileImplementation);

        if (theListener == null) {
            // The listener is registered for all SynchronizedFile entities and filters by
            // implementation class inside onAdd. The map entry is what lets stop find this exact
            // listener instance again.
            theListener = new SynchronizeFileListener(
                    synchronizedFileImplementation);
            mEntityListeners.put(synchronizedFileImplementation, theListener);
            EntityListenerManager.addEntityListener(SynchronizedFile.class,
                    theListener);
        }
    }

    // implements AdminDomain

    public synchronized void stopSynchronizingFiles(
            Class synchronizedFileImplementation) {
        if (!SynchronizedFile.class
                .isAssignableFrom(synchronizedFileImplementation)) {
            throw new IllegalArgumentException(
                    "stopSynchronizingFiles failed: argument "
                            + "synchronizedFileImplementation "
                            + synchronizedFileImplementation.getName()
                            + " must implement the " + "SynchronizedFile interface.");
        }

        // Removes both the map entry and the global registration. Stopping a class that was never
        // started finds no listener and does nothing.
        EntityListener theListener = (EntityListener) mEntityListeners
                .get(synchronizedFileImplementation);

        if (theListener != null) {
            mEntityListeners.remove(synchronizedFileImplementation);
            EntityListenerManager.removeEntityListener(SynchronizedFile.class,
                    theListener);
        }
    }

    /**
     *
     * @see AdminDomain#getSynchronizedFile(Class,String)
     */
    public SynchronizedFile getSynchronizedFile(Class synchronizedFileImplementation,
            String name) {
        if (!SynchronizedFile.class
                .isAssignableFrom(synchronizedFileImplementation)) {
            throw new IllegalArgumentException(
                    "getSynchronizedFile failed: argument "
                            + "synchronizedFileImplementation "
                            + synchronizedFileImplementation.getName()
                            + " must implement the " + "SynchronizedFile interface.");
        }

        List theFiles = getChildren(SynchronizedFile.class);
        for (Iterator i = theFiles.iterator(); i.hasNext();) {
            SynchronizedFile theFile = (SynchronizedFile) i.next();
            // Unlike synchronizeFiles, this needs the exact class, so subclasses of the argument
            // do not match. The first file with an equal name is returned, and null is returned
            // when none matches; a null name never matches.
            if (theFile.getClass() == synchronizedFileImplementation
                    && theFile.getName().equals(name)) {
                return theFile;
            }
        }
        return null;
    }

    /**
     * implements AdminDomain; the <code>TibrvRvdTransportConfig</code> child
     * of this domain
     */
    public TibrvRvdTransportConfig getTibrvRvdTransportConfig() {
        // Returns the domain's single TibrvRvdTransportConfig child, cast from the inherited
        // getChild lookup.
        return (TibrvRvdTransportConfig) getChild(TibrvRvdTransportConfig.class);
    }

    public synchronized TibrvRvdTransport getTibrvRvdTransport()
            throws TibrvException {
        // Synchronized, so concurrent first calls build one transport and open Tibrv once per
        // instance. Service, network and daemon come from the entity store properties, with
        // defaults of 7500 for the service and tcp:7500 for the daemon.
        if (mTransport == null) {
            if (!mTibrvInit) {
                Tibrv.open();
                mTibrvInit = true;
            }
            Properties theProperties = getEntityStore().getProperties();
            mTransport = new TibrvRvdTransport(theProperties.getProperty(
                    "notifier.rv.service", "7500"), theProperties
                    .getProperty("notifier.rv.network", ""), theProperties
                    .getProperty("notifier.rv.daemon", "tcp:7500"),
                    getEmbeddedTicket());
        }
        return mTransport;
    }

    // ticket passed to the Rendezvous transport and the repository URL
    private String getEmbeddedTicket() {
        // Returns a constant. The same value is passed to the transport constructor and appended
        // as the embeddedTicket segment of the repository URL in getAdministratorConfiguration.
        return "EMBEDDED_TICKET_PLACEHOLDER";
    }

    public AuthenticationContext getAuthenticationContext(
            RequestContext aRequestContext, ServiceContainerBinding aBinding) {
        // When a plugin is found, its verify result is returned. When getAuthenticationPlugIn
        // returns null (no matching descriptor), the caller gets a UserContext built directly from
        // the request, without plugin verification.
        AuthenticationPlugIn thePlugIn = getAuthenticationPlugIn(
                aRequestContext, aBinding);
        if (thePlugIn != null) {
            return thePlugIn.verify(aRequestContext);
        }
        return new UserContext(aRequestContext);
    }

    public AuthenticationContext getCurrentAuthenticationContext(
            RequestContext aRequestContext) {
        // Same as getAuthenticationContext, except that the binding is the current process binding
        // from TIBCO_BINDING.
        AuthenticationPlugIn thePlugIn = getCurrentAuthenticationPlugIn(aRequestContext);
        if (thePlugIn != null) {
            return thePlugIn.verify(aRequestContext);
        }
        return new UserContext(aRequestContext);
    }

    public AuthenticationPlugIn getCurrentAuthenticationPlugIn(
            RequestContext aRequestContext) {
        // Any Throwable here, for example an unset TIBCO_BINDING, is logged at debug under
        // errorRole and the shared default plugin is returned. A normal null result from
        // getAuthenticationPlugIn is returned as null, with no fallback.
        try {
            ServiceContainerBinding theBinding = getCurrentServiceContainerBinding();
            return getAuthenticationPlugIn(aRequestContext, theBinding);
        } catch (Throwable thr) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(thr), null);
        }
        synchronized (this) {
            // Lazy creation under the instance lock. The same three-step pattern (construct, init
            // with a new HttpSessionAuthenticationConfiguration, reuse) appears in
            // getAuthenticationPlugIn, so the instance holds one default plugin whichever path
            // creates it first.
            if (defaultAuthenticationPlugIn == null) {
                defaultAuthenticationPlugIn = new HttpSessionAuthenticationPlugIn();
                defaultAuthenticationPlugIn
                        .init(new HttpSessionAuthenticationConfiguration());
            }
        }
        return defaultAuthenticationPlugIn;
    }

    /**
     * returns the authentication plugin configured for the request context in
     * the binding's service archive, or null if none is configured
     */
    public AuthenticationPlugIn getAuthenticationPlugIn(
            RequestContext aRequestContext, ServiceContainerBinding aBinding) {
        // Once the default plugin exists, any HttpRequestContext gets it without consulting the
        // binding. Before it exists, HTTP requests go through the descriptor scan below like any
        // other request.
        if (defaultAuthenticationPlugIn != null) {
            if (aRequestContext instanceof HttpRequestContext) {
                // always return the default plugin for http request
                return defaultAuthenticationPlugIn;
            }
        }

        try {
            // A null binding throws a NullPointerException here, which the catch at the end turns
            // into the default plugin. Bindings of the admin server application always get the
            // default HTTP-session plugin.
            ServiceConfiguration scc = aBinding.getServiceConfiguration();
            if (scc.getDeploymentConfiguration()
                    .getApplicationConfiguration().equals(
                            getAdminServerApplicationConfiguration())) {
                // special case for administration application (http
                // authentication required)
                synchronized (this) {
                    if (defaultAuthenticationPlugIn == null) {
                        defaultAuthenticationPlugIn = new HttpSessionAuthenticationPlugIn();
                        defaultAuthenticationPlugIn
                                .init(new HttpSessionAuthenticationConfiguration());
                    }
                }
                return defaultAuthenticationPlugIn;
            }
            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                        "debugRole",
                        null,
                        "Attempting to get authentication plugin for "
                        + "request context: "
                        + aRequestContext.getClass().getName(),
                        null);
            }

            // Descriptors of the RequiresAuthentication type are read from the binding's
            // configured service archive. The first one whose request-context class name equals
            // the request's exact runtime class name and that has a selected configuration wins; a
            // subclass name does not match.
            List theAuthenticationDDs = scc.getConfiguredServiceArchive()
                    .getDeploymentDescriptors(RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_TYPE);
            for (Iterator i = theAuthenticationDDs.iterator(); i.hasNext();) {
                RequiresAuthentication theDD = (RequiresAuthentication) i
                        .next();
                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug(
                            "debugRole",
                            null,
                            "Looking at RequiresAuthentication DD for "
                            + theDD.getRequestContextImplementationClassName(),
                            null);
                }
                if (theDD.getRequestContextImplementationClassName()
                        .equals(aRequestContext.getClass().getName())) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger()
                                .debug(
                                        "debugRole",
                                        null,
                                        "Selected authentication configuration is "
                                        + theDD
                                                .getSelectedAuthenticationConfiguration(),
                                        null);
                    }
                    // A matching descriptor with no selected configuration is skipped, and the
                    // scan goes on to later descriptors.
                    if (theDD.getSelectedAuthenticationConfiguration() != null) {
                        // create the plugin with the service archive's class
                        // loader as the current thread's context class loader
                        ClassLoader theCurrentLoader = Thread
                                .currentThread().getContextClassLoader();
                        // The archive's class loader is made the thread's context loader while the
                        // plugin is obtained. The finally block restores the previous loader on
                        // every exit, including the return and any exception.
                        try {
                            Thread.currentThread()
                                    .setContextClassLoader(
                                            scc.getConfiguredServiceArchive().getClassLoader());

                            AuthenticationPlugIn thePlugIn = (AuthenticationPlugIn) theDD
                                    .getSelectedAuthenticationConfiguration()
                                    .getAuthenticationPlugIn();
                            // Plugins deriving from AbstractAuthenticationPlugIn get this domain's
                            // logger; other plugin types are returned untouched.
                            if (thePlugIn instanceof AbstractAuthenticationPlugIn) {
                                ((AbstractAuthenticationPlugIn) thePlugIn)
                                        .setLogger(getLogger());
                            }

                            return thePlugIn;

                        } finally {
                            Thread.currentThread().setContextClassLoader(
                                    theCurrentLoader);
                        }
                    }
                }
            }
            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                        "debugRole",
                        null,
                        "Failed to find authentication plugin for "
                        + "request context: "
                        + aRequestContext.getClass().getName(),
                        null);
            }
            // Null means no descriptor matched. The context methods then build a plain UserContext
            // instead of verifying.
            return null;
        } catch (Throwable thr) {
            // Catches Throwable, which includes Errors and NullPointerExceptions from a null
            // binding or archive. The trace is logged and the shared default plugin, created here
            // if needed, is returned instead of null.
            Logger.getLogger().debug("errorRole",
                    getLogCategory(), Logger.getExceptionStackTrace(thr),
                    null);
            synchronized (this) {
                if (defaultAuthenticationPlugIn == null) {
                    defaultAuthenticationPlugIn = new HttpSessionAuthenticationPlugIn();
                    defaultAuthenticationPlugIn
                            .init(new HttpSessionAuthenticationConfiguration());
                }
            }
            return defaultAuthenticationPlugIn;
        }
    }

    /**
     * implements AdminDomain
     */
    public ApplicationConfiguration getApplicationConfigurationByID(String anId)
            throws EntityNotFoundException {

        // ID lookup across all ApplicationConfiguration children; an unknown ID becomes
        // EntityNotFoundException with the ID flag set to true.
        ApplicationConfiguration theEntity = (ApplicationConfiguration) getChildByID(
                ApplicationConfiguration.class, anId);
        if (theEntity == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), ApplicationConfiguration.class, anId, null,
                    true);
        }
        return theEntity;
    }

    /**
     * implements AdminDomain
     *
     * @see com.tibco.pof.admindomain.AdminDomain#getApplicationConfigurationsUsingUsers(java.util.Collection)
     */
    public Collection getApplicationConfigurationsUsingUsers(Collection userNames) {

        // Returns the configurations whose successfully deployed archive has a repository-instance
        // descriptor whose URL session user is one of userNames. A null or empty userNames returns
        // the empty list without reading the store.
        ArrayList uacFolders = new ArrayList();

        if ((null == userNames) || userNames.isEmpty())
            return uacFolders;

        List appConfigs = getAllApplicationConfigurations();

        if (appConfigs == null)
            return uacFolders;

        for (Iterator iterator = appConfigs.iterator(); iterator
                .hasNext();) {
            ApplicationConfiguration applicationConfiguration = (ApplicationConfiguration) iterator
                    .next();
            try {
                // get the deployed version
                DeploymentConfiguration deployedConfig = applicationConfiguration
                        .getActiveDeploymentConfiguration();

                if (null == deployedConfig)
                    continue;

                // Only those that have already been deployed ...
                if (deployedConfig.getDeployedStatus() == DeployedStatus.STATUS_SUCCESS) {
                    ApplicationArchive configuredApplicationArchive = deployedConfig
                            .getConfiguredApplicationArchive();

                    if (null == configuredApplicationArchive)
                        continue;

                    // get the repoinstance
                    RepoInstance deploymentDescriptor = (RepoInstance) configuredApplicationArchive
                            .getDeploymentDescriptorByName(
                                    RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                                    "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
                    if (null == deploymentDescriptor)
                        continue;

                    String repoUrl = deploymentDescriptor.getRepoURL();

                    if (null == repoUrl)
                        continue;

                    // use the repo url to get the session's user name

                    SessionValues sessionValues = new SessionValues(repoUrl,
                            true);

                    if (null != sessionValues
                            && sessionValues.userName != null)
                        for (Iterator iterator2 = userNames
                                .iterator(); iterator2.hasNext();) {
                            String userName = (String) iterator2
                                    .next();
                            // Exact, case-sensitive match. The break means a configuration is
                            // added at most once, even if userNames lists its user twice; a
                            // non-String element throws ClassCastException, which the catch turns
                            // into skipping that configuration.
                            if (sessionValues.userName.equals(userName)) {
                                uacFolders.add(applicationConfiguration);
                                break;
                            }
                        }
                }
            } catch (Exception e) {
                // Just need to get the ones we can ...
                continue;
            }
        }
        return uacFolders;
    }

    /**
     * implements AdminDomain; locates the active deployment configuration
     * with the given id
     */
    public DeploymentConfiguration getDeploymentConfigurationByID(String anId)
            throws EntityNotFoundException {

        // Only active deployment configurations are searched, so an inactive deployment with this
        // ID is reported as not found. The loop does not stop at a match, so if several active
        // ones share the ID the last one wins; a null ID never matches.
        DeploymentConfiguration d = null;

        List appConfigs = getAllApplicationConfigurations();
        for (Iterator iterator = appConfigs.iterator(); iterator
                .hasNext();) {
            ApplicationConfiguration a = (ApplicationConfiguration) iterator
                    .next();
            DeploymentConfiguration active = a.getActiveDeploymentConfiguration();
            if (active != null && active.getID().equals(anId))
                d = active;

        }

        if (d == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext()
                    .getLocale(), DeploymentConfiguration.class, anId, null,
                    true);
        }
        return d;

    }

    /**
     * get a list of all the <code>ApplicationConfiguration</code> objects in
     * this domain
     *
     * @return a list of <code>ApplicationConfiguration</code> objects
     */
    public List getAllApplicationConfigurations() {
        // Returns every ApplicationConfiguration child. getApplicationConfigurationsUsingUsers,
        // getDeploymentConfigurationByID and the cache-clearing handler all iterate this set.
        return getChildren(ApplicationConfiguration.class);

    }

    /**
     * implements AdminDomain
     */
    public ApplicationConfigurationFolder getRootApplicationConfigurationFolder() {
        // The root folder's ID comes from the entity home of the folder class, and the folder is
        // then fetched by that ID.
        String theId = getEntityHome(ApplicationConfigurationFolder.class)
                .getRootID();
        ApplicationConfigurationFolder theEntity = (ApplicationConfigurationFolder) getChildByID(
                ApplicationConfigurationFolder.class, theId);

        if (theEntity == null) {
            throw new IllegalArgumentException("Missing root "
                    + "ApplicationConfigurationFolder. Please reinstall the " + "AdministrationDomain again.");
        }
        return theEntity;
    }

    public Authorizable getMachineCollectionAuthorizable() {

        // Builds a new authorizable on every call, from the Machines console descriptor of the
        // domain-management module, with the basic and chained operation sets from
        // AuthorizationDomain.
        ConsoleDescriptor machineDD = ConsoleFactory.getDomainMgmtModule(this)
                .getConsoleDescriptorByName("Machines");
        String parentID = "/uiuac" + getName() + "@TIBCO Administrator"
                + "/com.tibco.uac.ui.bins.inventory.InventoryBin/";
        Authorizable parentAuthorizable = new DescriptorAuthorizableImpl(
                machineDD, this, parentID, AuthorizationDomain.BASIC_OPERATIONS,
                AuthorizationDomain.CHAINED_OPERATIONS);
        return parentAuthorizable;
    }

    // implements DomainManager
    public synchronized void destroy() {
        // Closes Tibrv only if this instance opened it. A close failure is logged and the flag is
        // still cleared. The scheduler is then terminated before the base class destroys the rest.
        if (mTibrvInit) {
            try {
                Tibrv.close();
            } catch (TibrvException anExc) {
                getLogger().debug("errorRole", getLogCategory(),
                        Logger.getExceptionStackTrace(anExc), null);
            }
            mTibrvInit = false;
        }
        if (cacheScheduler != null) {
            cacheScheduler.terminate();
            cacheScheduler = null;
        }
        super.destroy();
    }

    public Authorizable getUserCollectionAuthorizable() {

        // With domain name D, the parent ID is
        // /uiuac@DUserGroupModule/com.tibco.uac.ui.bins.users.UsersBin/. The descriptor is the
        // Users entry of the user-management module.
        ConsoleDescriptor userDD = ConsoleFactory.getUserMgmtModule(this)
                .getConsoleDescriptorByName("Users");
        String parentID = "/uiuac@" + getName() + "UserGroupModule"
                + "/com.tibco.uac.ui.bins.users.UsersBin/";
        Authorizable parentAuthorizable = new DescriptorAuthorizableImpl(userDD,
                this, parentID, AuthorizationDomain.BASIC_OPERATIONS,
                AuthorizationDomain.CHAINED_OPERATIONS);
        return parentAuthorizable;
    }

    public Authorizable getRoleCollectionAuthorizable() {
        // Same as getUserCollectionAuthorizable, but using the Roles descriptor and the RolesBin
        // suffix in the parent ID.
        ConsoleDescriptor roleDD = ConsoleFactory.getUserMgmtModule(this)
                .getConsoleDescriptorByName("Roles");
        String parentID = "/uiuac@" + getName() + "UserGroupModule"
                + "/com.tibco.uac.ui.bins.roles.RolesBin/";
        Authorizable parentAuthorizable = new DescriptorAuthorizableImpl(roleDD,
                this, parentID, AuthorizationDomain.BASIC_OPERATIONS,
                AuthorizationDomain.CHAINED_OPERATIONS);
        return parentAuthorizable;
    }

    /**
     * returns the AccessControlList stored for the authorizable and operation;
     * if none is stored yet, a lazily created one is returned
     *
     * @param factory
     *                the child factory used to look up the AccessControlList
     * @param anAuthorizable
     * @param anAuthorizableOperation
     * @return
     */
    public static ACL getACLByOperation(ChildFactory factory,
            Authorizable anAuthorizable, String anAuthorizableOperation) {
        // real access control list to secure service instances
        String theID = AuthorizationDomain.getURI(anAuthorizable
                .getAuthorizableURI(), anAuthorizableOperation);

        // The ACL is looked up by name, and the name is AuthorizationDomain.getURI of the
        // authorizable's URI and the operation. When nothing is stored, a LazyAcl carrying the
        // factory, authorizable and operation is returned, so callers always get a non-null ACL
        // and no entity is created here.
        ACL theACL = (ACL) factory.getChildByName(
                AccessControlList.class, theID);

        if (theACL == null) {
            // delay the creation of acls
            theACL = new LazyAcl(factory, anAuthorizable,
                    anAuthorizableOperation);
        }
        return theACL;
    }

    // the Authorization Persistence system for in memory, or datastore
    // persistence of Access Control Lists
    protected AuthDomain mAuthDomain = null;

    /**
     * @return Returns the Authorization Domain
     */
    public AuthDomain getAuthorizationDomain() {
        // Uses AuthorizationDomain.instance() unless setAuthorizationDomain supplied a domain
        // first. Setting null makes the next call fall back to the instance again.
        if (mAuthDomain == null) {
            mAuthDomain = AuthorizationDomain.instance();
        }
        return mAuthDomain;
    }

    /**
     * @param aDomain
     *                The Authorization Domain to set.
     */
    public void setAuthorizationDomain(AuthDomain aDomain) {
        mAuthDomain = aDomain;
    }

    public Collection getRulebaseTemplates() {
        // Returns every RulebaseTemplate child; getRulebaseTemplatesByTemplateType filters this
        // collection.
        return getChildren(RulebaseTemplate.class);
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getRulebaseTemplatesByTemplateType(java.lang.String)
     */
    public Collection getRulebaseTemplatesByTemplateType(String templateType) {
        // Keeps the templates whose type equals the argument. Templates with a null type are
        // skipped, and a null argument matches nothing.
        List templates = new ArrayList();
        Iterator ruleTemplates = getRulebaseTemplates().iterator();
        while (ruleTemplates.hasNext()) {
            RulebaseTemplate atemplate = (RulebaseTemplate) ruleTemplates.next();
            if (atemplate.getTemplateType() != null
                    && atemplate.getTemplateType().equals(templateType)) {
                templates.add(atemplate);
            }
        }
        return templates;
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getClusterNames()
     */
    public Collection getClusterNames() {
        // The map keys act as a set. For machines in clusters A, A and B the result is {A, B}; a
        // null cluster name becomes a single null key, and the order is unspecified.
        Map clusterNames = new HashMap();
        Iterator machines = getMachines().iterator();
        while (machines.hasNext()) {
            Machine machine = (Machine) machines.next();
            clusterNames.put(machine.getClusterName(), null);
        }
        return clusterNames.keySet();
    }

    /**
     *
     * @see AdminDomain#getHawkConsoleBase()
     */
    public HawkConsoleBase getHawkConsoleBase() {
        // Delegates to SystemEnvironment; this domain holds no Hawk state of its own.
        return SystemEnvironment.getDomainHawkConsoleBase();
    }

    // clears the application configuration caches every given number of
    // milliseconds
    public void clearApplicationConfigurationCaches(long milliSeconds) {
        // The scheduler and its handler are created only on the first call. Later calls with a
        // different interval change nothing until destroy has terminated and cleared the
        // scheduler.
        if (cacheScheduler == null) {
            cacheScheduler = new SchedulerImpl("ClearCache(" + getName() + ")");
            cacheScheduler
                    .register(new ClearCacheEventHandler(milliSeconds));
        }
    }

    /**
     * Scheduler handler that clears the caches periodically; as an inner class it reads this
     * domain's children on every firing.
     */
    class ClearCacheEventHandler implements EventHandler {

        /**
         * @param aMillis
         */
        ClearCacheEventHandler(long aMillis) {
            // The interval in milliseconds, added to the current time by getNextTime.
            mMillis = aMillis;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.runtime.schedule.EventHandler#getNextTime(long)
         */
        public long getNextTime(long aCurrentTime) {
            // Fixed-rate schedule: an interval of 60000 at time t makes the next firing at t +
            // 60000.
            return aCurrentTime + mMillis;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.runtime.schedule.EventHandler#onFire(com.tibco.runtime.
         * schedule.Scheduler)
         */
        public void onFire(Scheduler aSource) {
            // Clears each application configuration's own cache, then the shared uploaded-archive
            // cache, on every firing.
            List appConfigs = getChildren(ApplicationConfiguration.class);
            for (Iterator aIter = appConfigs.iterator(); aIter
                    .hasNext();) {
                ((ApplicationConfiguration) aIter.next()).clearCache();
            }
            UploadedApplicationArchiveCache.clearCache();
        }

        /**
         * Interval between firings, in milliseconds.
         */
        long mMillis;
    }

    /**
     * Builds the same kind of mutable domain as getMutableDomainInstance, over the given store and
     * context.
     */
    protected MutableDomain getMutableDomain(EntityStore ies, AuthenticationContext mutableUC) {
        return new MutableAdminDomainImpl(ies, mutableUC);
    }

    /**
     * Returns the properties from the first of three sources that applies: the in-process memory
     * server, null when RepoServletNotExist is true, and otherwise the repository server found
     * through a URL built from the store properties.
     */
    public java.util.Properties getAdministratorConfiguration()
            throws EntityStoreException {

        // Do the properties exist in the memory server client bridge?
        Properties clientProps = null;
        // When a process proxy exists, ServerConfigurationProperties is loaded through this
        // domain's class loader and its static no-argument getRepoServerProperties is invoked by
        // reflection. Any failure leaves clientProps null, so the code falls through.
        if (MemoryClientBridgeFactory.getProcessProxy() != null) {
            try {
                Class serverConfiguration = getClassLoader().loadClass(
                        "com.tibco.repo.ServerConfigurationProperties");
                clientProps = (Properties) RepoInstanceEarLoadingPlugIn
                        .getDeclaredMethod(serverConfiguration,
                                "getRepoServerProperties",
                                new Class[0]).invoke(null);
            } catch (Exception e) {
                // Do nothing
            }

        }
        if (clientProps != null) {
            return clientProps;
        }

        // no local repo servlet: return null
        if (getEntityStore().getProperties().getProperty(
                "RepoServletNotExist") != null
                && getEntityStore().getProperties().getProperty(
                        "RepoServletNotExist")
                        .equalsIgnoreCase("true")) {
            // clientProps is null at this point, so a store marked RepoServletNotExist=true
            // (compared case-insensitively) yields null rather than a server query.
            return clientProps;
        }

        StringBuffer theBuffer = null;
        RepoFactory theFactory = null;
        String theCompleteURL = null;
        try {
            theBuffer = new StringBuffer();

            // The domain name is used both as the server= value in the URL and as the server name
            // looked up in the RepoFactory.
            String theDefaultMachineName = getName();

            // Check for a prior TIB_REPO_URL property
            if (getEntityStore().getProperties().getProperty("TIB_REPO_URL") == null) {
                // With no TIB_REPO_URL, domain dom, discovery timeout unset, service 7500, daemon
                // tcp:7500 and no network, the URL is
                // tibcr@discoveryTime=10:server=dom:service=7500:daemon=tcp:7500. The network
                // segment is added only when that property has a value.
                theBuffer.append("tibcr@");
                theBuffer.append("discoveryTime=");
                theBuffer.append(getEntityStore().getProperties().getProperty(
                        "repoFactory.discoveryTimeout", "10"));
                theBuffer.append(":server=");
                theBuffer.append(theDefaultMachineName);
                theBuffer.append(":service=");
                theBuffer.append(getEntityStore().getProperties().getProperty(
                        "notifier.rv.service", ""));
                String theNetwork = getEntityStore().getProperties().getProperty(
                        "notifier.rv.network", "");
                if (theNetwork != null && theNetwork.length() > 0) {
                    theBuffer.append(":network=");
                    theBuffer.append(theNetwork);
                }
                theBuffer.append(":daemon=");
                theBuffer.append(getEntityStore().getProperties().getProperty(
                        "notifier.rv.daemon", ""));
            } else {
                // A TIB_REPO_URL store property is used verbatim in place of the generated URL.
                theBuffer.append(getEntityStore().getProperties().getProperty(
                        "TIB_REPO_URL"));
            }
            // The base URL is captured before the embeddedTicket segment is appended. The
            // not-found message uses it, while the complete URL is the one parsed and the one
            // reported in ServerNotAvailableException.
            String theBaseURL = theBuffer.toString();
            theBuffer.append(":");
            theBuffer.append("embeddedTicket");
            theBuffer.append("=");
            theBuffer.append(getEmbeddedTicket());
            theCompleteURL = theBuffer.toString();

            SessionValues repoInstance = new SessionValues(theCompleteURL,
                    false);

            // The factory is built from the properties parsed out of the complete URL. The finally
            // block destroys it on every exit path, including a successful return.
            theFactory = new RepoFactory(repoInstance.props);

            ServerInfo theMainInfos = theFactory
                    .getServerByName(theDefaultMachineName);
            // A missing server is reported as an EntityStoreException that wraps an
            // IllegalArgumentException naming the base URL.
            if (theMainInfos == null) {
                throw new EntityStoreException(getLogCategory(),
                        new IllegalArgumentException(
                        "Could not find repo server at " + theBaseURL));
            }
            // The server info is copied under repo.-prefixed keys: serverName defaults to empty,
            // encoding to ISO8859-1 and isSecurityEnabled to true. The rv settings come from the
            // parsed URL properties, and the hawk settings from the server info itself, each
            // copied only when present.
            theMainInfos.setProperty("repo.serverName", theMainInfos
                    .getProperty("serverName", ""));
            theMainInfos.setProperty("repo.encoding", theMainInfos
                    .getProperty("encoding", "ISO8859-1"));
            theMainInfos.setProperty("repo.isSecurityEnabled", theMainInfos
                    .getProperty("isSecurityEnabled", "true"));
            if (repoInstance.props.getProperty("repoFactory.rvDaemon") != null) {
                theMainInfos.setProperty("repo.rvDaemon",
                        repoInstance.props.getProperty("repoFactory.rvDaemon"));
            }
            if (repoInstance.props.getProperty("repoFactory.rvNetwork") != null) {
                theMainInfos
                        .setProperty(
                                "repo.rvNetwork",
                                repoInstance.props
                                        .getProperty("repoFactory.rvNetwork"));
            }
            if (repoInstance.props.getProperty("repoFactory.rvService") != null) {
                theMainInfos
                        .setProperty(
                                "repo.rvService",
                                repoInstance.props
                                        .getProperty("repoFactory.rvService"));
            }
            if (theMainInfos.getProperty("hawkDaemon") != null) {
                theMainInfos.setProperty("repo.hawkDaemon",
                        theMainInfos.getProperty("hawkDaemon"));
            }
            if (theMainInfos.getProperty("hawkNetwork") != null) {
                theMainInfos.setProperty(
                        "repo.hawkNetwork", theMainInfos
                                .getProperty("hawkNetwork"));
            }
            if (theMainInfos.getProperty("hawkService") != null) {
                theMainInfos
                        .setProperty(
                                "repo.hawkService",
                                theMainInfos
                                        .getProperty("hawkService"));
            }

            // The ServerInfo object itself is returned as the Properties result, with the
            // repo.-prefixed entries added to it.
            return theMainInfos;
        } catch (MasterServerNotAvailableException theException) {
            // Master-server unavailability maps to ServerNotAvailableException carrying the
            // complete URL. Other repository failures are wrapped in EntityStoreException under
            // this domain's log category.
            throw new ServerNotAvailableException(theCompleteURL,
                    theException);
        } catch (OperationFailedException theException) {
            throw new EntityStoreException(getLogCategory(), theException);
        } catch (RepoException theException) {
            throw new EntityStoreException(getLogCategory(), theException);
        } finally {
            if (theFactory != null) {
                theFactory.destroy();
            }
        }
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getMutableAdminDomain(AuthenticationContext)
     */
    public MutableAdminDomain getMutableAdminDomain(AuthenticationContext mutableUC) {
        // Delegates to the inherited getMutableDomain(context) and casts the result. That result
        // is expected to be the MutableAdminDomainImpl returned by the factory hooks above.
        return (MutableAdminDomain) getMutableDomain(mutableUC);
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getAllAppDomainNamess()
     *
     */
    public Iterator getAllAppDomainNamess() {
        ArrayList<String> domains = new ArrayList<String>();
        // Reads the stored DomainConfig entries directly from the entity store instead of the
        // child cache. Null streams are skipped, and entries that fail to load are logged and left
        // out; duplicate names are kept.
        EntityResultSet folder_ers = getEntityStore().getEntityInputStreams(
                DomainConfig.class, this);

        while (folder_ers.next()) {

            try {
                EntityInputStream eis = folder_ers.getEntityInputStream();

                if (null != eis) {
                    Entity entity = eis.getEntity();

                    String name = entity.getName();
                    domains.add(name);

                }
            } catch (Exception e) {
                Logger.getLogger().debug("errorRole",
                        getLogCategory(),
                        Logger.getExceptionStackTrace(e),
                        null);
            }
        }

        // Iterates over a list built by this call, so later store changes do not affect it.
        return domains.iterator();
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getAppDomain(java.lang.String)
     *
     */
    public AppDomain getAppDomain(String domainName) throws EntityStoreException,
            EntityNotFoundException {

        // Uses the domain's default authentication context and leaves the class loader null, so
        // loadAppDomain falls back to this class's loader.
        return getAppDomain(domainName, getDefaultAuthenticationContext());
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getAppDomain(java.lang.String,
     *      com.tibco.pof.authorization.AuthenticationContext)
     *
     */
    public AppDomain getAppDomain(String domainName,
            AuthenticationContext authenticationContext)
            throws EntityStoreException, EntityNotFoundException {

        // A null context is replaced by the default inside loadAppDomain.
        return loadAppDomain(domainName, authenticationContext, null);
    }

    private AppDomain loadAppDomain(String domainName,
            AuthenticationContext authenticationContext, ClassLoader appLoader)
            throws EntityStoreException, EntityNotFoundException {

        // Shared by the public getAppDomain overloads that use the stored properties. It fills in
        // a null context or loader with defaults and requires the named DomainConfig to exist.
        if (null == authenticationContext)
            authenticationContext = getDefaultAuthenticationContext();

        // getAppDomainConfig returns null for a null or unknown name, which becomes
        // EntityNotFoundException with the ID flag false; some store failures surface from it as
        // RuntimeException.
        DomainConfig domainConfig = getAppDomainConfig(domainName);

        // verify valid dm configuration
        if (null == domainConfig) {
            throw new EntityNotFoundException(DomainConfig.class,
                    domainName,
                    null, false);
        }

        if (appLoader == null) {
            appLoader = getClass().getClassLoader();
        }

        // The read-only AppDomain is obtained from EntityStoreManager using the configuration's
        // own properties, unchanged.
        return (AppDomain) EntityStoreManager.getReadOnlyEntityDomain(
                domainConfig.getConfigProps(),
                authenticationContext,
                AppDomain.class,
                appLoader);
    }

    /**
     * Retrieves an ApplicationDomain for the given name, and a provided list of
     * database parameters.
     *
     * @param domainName
     *                is the name of the ApplicationDomain to retrieve
     * @param dbDriverName
     *                is the JDBC driver name to used for the talking to the
     *                database.
     * @param dbURL
     *                is the database connection URL.
     * @param username
     *                is the username used to log into the database.
     * @param password
     *                is the password used to log into the database.
     * @param maxConnectionReuse
     *                is set as the minimum number of connections.
     * @param maxPoolSize
     *                is the maximum number of connections in the pool.
     */
    public AppDomain getAppDomain(String domainName, String dbDriverName,
            String dbURL, String username, String password,
            String maxConnectionReuse, String maxPoolSize)
            throws EntityStoreException, EntityNotFoundException {
        // Always uses the default context and this class's loader; appLoader starts as null, so
        // the fallback below always applies. The named DomainConfig must exist, as in
        // loadAppDomain.
        AuthenticationContext authenticationContext = null;
        ClassLoader appLoader = null;

        authenticationContext = getDefaultAuthenticationContext();

        DomainConfig domainConfig = getAppDomainConfig(domainName);

        // verify valid dm configuration
        if (null == domainConfig) {
            throw new EntityNotFoundException(DomainConfig.class,
                    domainName,
                    null, false);
        }

        if (appLoader == null) {
            appLoader = getClass().getClassLoader();
        }

        // Modify the database properties
        java.util.Properties props = domainConfig.getConfigProps();
        // Six database properties are overwritten on the properties returned by getConfigProps.
        // Properties.setProperty rejects null values, so a null argument fails here with
        // NullPointerException.
        props.setProperty("tibcoadmin.database.driver", dbDriverName);
        props.setProperty("tibcoadmin.database.url", dbURL);
        props.setProperty("tibcoadmin.database.username", username);
        props.setProperty("tibcoadmin.database.password", password);
        // Set the replaced values
        props.setProperty("tibcoadmin.database.minConnections",
                maxConnectionReuse);
        props.setProperty("tibcoadmin.database.maxConnections", maxPoolSize);

        // Same EntityStoreManager call as loadAppDomain, but with the modified database
        // properties.
        return (AppDomain) EntityStoreManager.getReadOnlyEntityDomain(props,
                authenticationContext,
                AppDomain.class,
                appLoader);

    }

    // Return the DomainConfig entity for the given name
    public DomainConfig getAppDomainConfig(String domainName) {
        // A null name returns null at once without touching the store.
        if (null == domainName)
            return null;

        Entity domainConfig = null;
        try {

            // Look domainName entity as a DomainConfig
            domainConfig = getChildByName(
                    DomainConfig.class, domainName);
            if (null == domainConfig) {
                // didn't find the domainConfig; search the stored
                // DomainConfig entities by name
                EntityResultSet domFolder_ers = getEntityStore()
                        .getEntityInputStreams(DomainConfig.class, this);

                while (domFolder_ers.next()) {
                    EntityInputStream eis = domFolder_ers
                            .getEntityInputStream();

                    if (null != eis) {
                        Entity foundEntity = eis.getEntity();
                        // Exact, case-sensitive name comparison; stream entries that come back
                        // null are skipped.
                        if (foundEntity.getName().equals(domainName)) {
                            domainConfig = foundEntity;
                            break;
                        }
                    }
                }

            }
        } catch (Throwable t) {
            // didn't find the domainConfig; see if we can find
            // an old DomainConfigImpl object
            domainConfig = getChildByName(DomainConfigImpl.class,
                    domainName);

            // this is not an old store with DomainConfigImpl's stored
            if (null == domainConfig) {
                // preserve the underlying exception
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException(t);
                }
            }

            // if this is a mutable store add the "fixup" classloading
            // information
            if (this instanceof MutableAdminDomain) {
                try {
                    MutableEntityStoreConfiguration meus = ((MutableAdminDomain) this)
                            .getMutableEntityStoreConfiguration();

                    String entityInterface = DomainConfig.class.getName();
                    String implBaseInterface = meus
                            .getImplementation(entityInterface);
                    if (null == implBaseInterface
                            || entityInterface.equals(implBaseInterface)) {
                        // "fixup" the entityInterface to map to the old
                        // impl class
                        meus.setImplementation(
                                DomainConfig.class,
                                DomainConfigImpl.class);
                    }

                } catch (Exception ex) {
                    // A failure in the mapping step does not stop the method; the original lookup
                    // throwable t is logged and the legacy entity is still returned.
                    Logger.getLogger().debug("errorRole",
                            getLogCategory(),
                            Logger.getExceptionStackTrace(t),
                            null);
                }
            }
        }

        return (DomainConfig) domainConfig;
    }

    /**
     * Clean up the application domains.
     */
    public void cleanupAppDomains(String domainName) {
        // Just remove the named domain
        EntityStoreManager.destroyReadOnlyEntityDomain(domainName);
    }

    /**
     * @see com.tibco.pof.admindomain.AdminDomain#getAppDomain(java.lang.String,
     *      java.lang.ClassLoader)
     *
     */
    public AppDomain getAppDomain(String domainName,
            ClassLoader appLoader) throws EntityStoreException,
            EntityNotFoundException {
        // A null loader is replaced with this class's loader inside loadAppDomain.
        return loadAppDomain(domainName,
                getDefaultAuthenticationContext(),
                appLoader);
    }

    /**
     * Cache for getRootRoleAuthorizableParents; it is filled on the first call and never reset.
     */
    private List rootRoleAuthorizableParents = null;

    public List getRootRoleAuthorizableParents() {
        if (rootRoleAuthorizableParents == null) {
            // The Roles descriptor is cast to MutableConsoleDescriptor and asked for its own
            // authorizable. The result is wrapped in an immutable single-element list.
            MutableConsoleDescriptor rolesDescriptor = (MutableConsoleDescriptor) ConsoleFactory
                    .getUserMgmtModule(this).getConsoleDescriptorByName(
                            "Roles");
            rootRoleAuthorizableParents = Collections
                    .singletonList(rolesDescriptor
                            .getAuthorizable(rolesDescriptor));
        }
        return rootRoleAuthorizableParents;
    }

    // =============================================================================

    public static class AuthorizableImpl implements Authorizable {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.authorization.Authorizable#getACLByOperation(java.
         * lang.String)
         */
        public ACL getACLByOperation(String anOperation) {
            // check that this is a valid operation for the Authorizable
            if (!mOperations.contains(anOperation)) {
                // Operations outside mOperations are rejected, and the message lists the supported
                // ones. Valid ones go through the static lookup, which yields a LazyAcl when no
                // ACL is stored.
                throw new IllegalArgumentException("Cannot get ACL for "
                        + "operation " + anOperation + " because it is not one "
                        + "of the supported operations: " + mOperations);
            }
            // real access control list to secure service instances
            return AdminDomainImpl.getACLByOperation(mEntityDomain, this, anOperation);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableParents()
         */
        public List getAuthorizableParents() {
            // Null when the object was built without a parent; otherwise a one-element list.
            return mParents;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.authorization.Authorizable#getChainedOperations(java
         * .lang.String)
         */
        public List getChainedOperations(String anOperation) {
            // The chained operations for the given operation come from the StringListMap given at
            // construction.
            return mChainedOperations.getList(anOperation);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getOperations()
         */
        public List getOperations() {
            return mOperations;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableChildren()
         */
        public List getAuthorizableChildren() {
            // The child list passed to the constructor, or null when the shorter constructors were
            // used.
            return mChildren;
        }

        /**
         * creates an authorizable without parent and children
         *
         * @param anEntityDomain
         * @param anAuthorizableName
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         */
        public AuthorizableImpl(EntityDomain anEntityDomain,
                String anAuthorizableName, String anAuthorizableURI,
                List aListOfOperations, StringListMap aChainedOperations) {
            // Delegates with no parent and no children, so both getters return null.
            this(anEntityDomain, anAuthorizableName, anAuthorizableURI,
                    aListOfOperations, aChainedOperations, null, null);
        }

        /**
         *
         * @param anEntityDomain
         * @param anAuthorizableName
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         * @param parentAuthorizable
         *                automatically associate this authorizable with a
         *                specified parent or else specify 'null' for the parent
         *                authorizable
         */
        public AuthorizableImpl(EntityDomain anEntityDomain,
                String anAuthorizableName, String anAuthorizableURI,
                List aListOfOperations, StringListMap aChainedOperations,
                Authorizable parentAuthorizable) {
            // Delegates with no children.
            this(anEntityDomain, anAuthorizableName, anAuthorizableURI,
                    aListOfOperations, aChainedOperations, parentAuthorizable,
                    null);
        }

        /**
         * creates an authorizable with an optional parent and a list of
         * children
         *
         * @param anEntityDomain
         * @param anAuthorizableName
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         * @param parentAuthorizable
         * @param childAuthorizables
         */
        public AuthorizableImpl(EntityDomain anEntityDomain,
                String anAuthorizableName, String anAuthorizableURI,
                List aListOfOperations, StringListMap aChainedOperations,
                Authorizable parentAuthorizable, List childAuthorizables) {
            super();
            mEntityDomain = anEntityDomain;
            mName = anAuthorizableName;
            mID = anAuthorizableURI;
            mOperations = aListOfOperations;
            mChainedOperations = aChainedOperations;
            // The parent is wrapped in a mutable ArrayList here, while DescriptorAuthorizableImpl
            // uses an immutable singletonList.
            if (parentAuthorizable != null) {
                mParents = new ArrayList();
                mParents.add(parentAuthorizable);
            }
            mChildren = childAuthorizables;
        }

        /**
         * @return the name of this authorizable
         */
        public String toString() {
            return mName;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableURI()
         */
        public String getAuthorizableURI() {
            return mID;
        }

        /**
         * Return the name of an operation translated into the specified Locale.
         *
         * @param operation
         *                the locale-independent name of the operation
         * @param locale
         *                the Locale to translate for
         */
        public String getTranslatedOperationName(String operation, Locale locale) {
            // Returns the operation name unchanged for every locale.
            return operation;
        }

        public String toString(Locale locale) {
            // Ignores the locale and returns the plain name.
            return this.toString();
        }

        /**
         * The authorizable URI; the ACL lookups combine it with an operation name.
         */
        String mID;

        List mOperations = null;

        List mParents = null;

        String mName;

        EntityDomain mEntityDomain;

        StringListMap mChainedOperations;

        List mChildren = null;

        /**
         * returns the stored AccessControlList for the operation, or null
         */
        public ACL getStoredACLByOperation(String anOperation) {
            // check that this is a valid operation for the Authorizable
            if (!mOperations.contains(anOperation)) {
                // Same operation check as getACLByOperation, but with no lazy fallback: the result
                // is null when no ACL is stored under the combined name.
                throw new IllegalArgumentException("Cannot get ACL for "
                        + "operation " + anOperation + " because it is not one "
                        + "of the supported operations: " + mOperations);
            }
            // real access control list to secure service instances
            String theID = AuthorizationDomain.getURI(getAuthorizableURI(),
                    anOperation);
            // The lookup is by name, matching the static getACLByOperation, whereas
            // DescriptorAuthorizableImpl looks ACLs up by URI.
            return (ACL) mEntityDomain.getChildByName(AccessControlList.class,
                    theID);
        }

    }

    /**
     * Authorizable tied to a console component descriptor, which also provides its string form.
     * Its ACLs are found by URI, using a prefix computed once in the constructor.
     */
    public static class DescriptorAuthorizableImpl
    implements Authorizable,
            ComponentDescriptorProvider {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.authorization.Authorizable#getACLByOperation(java.
         * lang.String)
         */
        public ACL getACLByOperation(String anOperation) {
            // An invalid operation throws inside getStoredACLByOperation. A valid but unstored
            // operation yields a LazyAcl over mEntityDomain, so the result is never null.
            ACL theACL = getStoredACLByOperation(anOperation);
            if (theACL == null) {
                theACL = new LazyAcl(mEntityDomain, this, anOperation);
            }
            return theACL;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableParents()
         */
        public List getAuthorizableParents() {
            // Null without a parent; otherwise an immutable one-element list.
            return mParents;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.authorization.Authorizable#getChainedOperations(java
         * .lang.String)
         */
        public List getChainedOperations(String anOperation) {
            // Chained operations for the given operation, read from the map given at construction.
            return mChainedOperations.getList(anOperation);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getOperations()
         */
        public List getOperations() {
            return mOperations;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableChildren()
         */
        public List getAuthorizableChildren() {
            // The child list given at construction, or null.
            return mChildren;
        }

        /**
         * creates an authorizable without parent and children
         *
         * @param aComponentDescriptor
         * @param anEntityDomain
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         */
        public DescriptorAuthorizableImpl(ComponentDescriptor aComponentDescriptor,
                EntityDomain anEntityDomain,
                String anAuthorizableURI, List aListOfOperations,
                StringListMap aChainedOperations) {
            // Delegates with no parent and no children.
            this(aComponentDescriptor, anEntityDomain, anAuthorizableURI,
                    aListOfOperations, aChainedOperations, null, null);
        }

        /**
         *
         * @param aComponentDescriptor
         * @param anEntityDomain
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         * @param parentAuthorizable
         *                automatically associate this authorizable with a
         *                specified parent or else specify 'null' for the parent
         *                authorizable
         */
        public DescriptorAuthorizableImpl(ComponentDescriptor aComponentDescriptor,
                EntityDomain anEntityDomain,
                String anAuthorizableURI, List aListOfOperations,
                StringListMap aChainedOperations,
                Authorizable parentAuthorizable) {
            // Delegates with no children.
            this(aComponentDescriptor, anEntityDomain, anAuthorizableURI,
                    aListOfOperations, aChainedOperations, parentAuthorizable,
                    null);
        }

        /**
         * creates an authorizable with an optional parent and a list of
         * children
         *
         * @param aComponentDescriptor
         *                must not be null
         * @param anEntityDomain
         * @param anAuthorizableURI
         * @param aListOfOperations
         * @param aChainedOperations
         * @param parentAuthorizable
         * @param childAuthorizables
         */
        public DescriptorAuthorizableImpl(ComponentDescriptor aComponentDescriptor,
                EntityDomain anEntityDomain,
                String anAuthorizableURI, List aListOfOperations,
                StringListMap aChainedOperations,
                Authorizable parentAuthorizable, List childAuthorizables) {
            super();
            // The descriptor is required because toString and getComponentDescriptor dereference
            // it without a check.
            if (aComponentDescriptor == null) {
                throw new IllegalArgumentException("ConsoleDescriptor must be specified");
            }
            mDescriptor = aComponentDescriptor;
            mEntityDomain = anEntityDomain;
            mID = anAuthorizableURI;
            mOperations = aListOfOperations;
            mChainedOperations = aChainedOperations;
            if (parentAuthorizable != null) {
                mParents = Collections.singletonList(parentAuthorizable);
            }
            mChildren = childAuthorizables;
            // The prefix is the domain-relative AccessControlList URI of this authorizable's URI
            // followed by a pipe character. getStoredACLByOperation appends the operation name to
            // it, so URI X and operation Read look up the prefix for X| followed by Read.
            authorizableUriPrefix = UriFactory.getRelativeURI(mEntityDomain,
                    null,
                    AccessControlList.class,
                    getAuthorizableURI() + '|');
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.administrator.model.helpers.ComponentDescriptorProvider#getComponentDescriptor()
         */
        public ComponentDescriptor getComponentDescriptor() {
            // Returns the descriptor given at construction, never null.
            return mDescriptor;
        }

        /**
         * @see com.tibco.pof.authorization.Authorizable#getAuthorizableURI()
         */
        public String getAuthorizableURI() {
            // The authorizable URI used to build authorizableUriPrefix.
            return mID;
        }

        /**
         * Return the name of an operation translated into the specified Locale.
         *
         * @param operation
         *                the locale-independent name of the operation
         * @param locale
         *                the Locale to translate for
         */
        public String getTranslatedOperationName(String operation, Locale locale) {
            // Returns the operation name unchanged for every locale.
            return operation;
        }

        /**
         * @see com.tibco.pof.authorization.Authorizable#toString(Locale)
         */
        public String toString(Locale aLocale) {
            // Ignores the locale and returns the descriptor's string.
            return this.toString();
        }

        String mID;

        List mOperations = null;

        List mParents = null;

        EntityDomain mEntityDomain;

        StringListMap mChainedOperations;

        ComponentDescriptor mDescriptor;

        List mChildren = null;

        /**
         * returns the stored AccessControlList for the operation, or null
         */
        public ACL getStoredACLByOperation(String anOperation) {
            // check that this is a valid operation for the Authorizable
            if (!mOperations.contains(anOperation)) {
                throw new IllegalArgumentException("Cannot get ACL for "
                        + "operation " + anOperation + " because it is not one "
                        + "of the supported operations: " + mOperations);
            }
            // Looks the ACL up by URI; null when nothing is stored at that URI.
            return (ACL) mEntityDomain.getChildByURI(authorizableUriPrefix
                    + anOperation);
        }

        /**
         * @return the descriptor's string
         */
        public String toString() {
            // Uses the descriptor's string, so this authorizable prints like its descriptor.
            return mDescriptor.toString();
        }

        // relative URI of this authorizable's access control lists, without
        // the operation
        private String authorizableUriPrefix;

    }

    /**
     * this listener will automatically synchronize the target file with the UAC
     * entity representing the file
     */
    private class SynchronizeFileListener implements EntityListener {

        /**
         * @param anImplementation
         */
        SynchronizeFileListener(Class anImplementation) {
            // The class whose instances, including subclasses, this listener synchronizes; it is
            // also the key under which the listener sits in mEntityListeners.
            mImplementation = anImplementation;
        }

        public void onInit(Entity anEntity) {
        }

        /**
         * @see com.tibco.pof.entity.EntityListener#onAdd(Entity, boolean)
         */
        public void onAdd(Entity anEntity, boolean wasImported) {
            // The listener is registered for every SynchronizedFile, so entities of other
            // implementation classes are ignored here. The boolean result of synchronize() is not
            // used, and an IOException is logged instead of being propagated to the notifier.
            if (!mImplementation.isAssignableFrom(anEntity.getClass())) {
                return;
            }
            try {
                SynchronizedFile theFile = (SynchronizedFile) anEntity;
                theFile.synchronize();
            } catch (IOException anExc) {
                Logger.getLogger().debug("errorRole",
                        getLogCategory(),
                        Logger.getExceptionStackTrace(anExc),
                        null);
            }
        }

        /**
         * @see com.tibco.pof.entity.EntityListener#onChange(Entity, boolean)
         */
        public void onChange(Entity anEntity, boolean wasImported) {
            // A change is handled like an add, so the file is synchronized again after each
            // update.
            onAdd(anEntity, wasImported);
        }

        /**
         * @see com.tibco.pof.entity.EntityListener#onRemove(Entity, boolean)
         */
        public void onRemove(Entity anEntity, boolean wasImported) {
            // do nothing
        }

        /**
         * an implementation of <code>SynchronizedFile</code>
         */
        Class mImplementation;

    }

    /**
     * removes the cached uploaded application archive of a removed
     * <code>FileContent</code>
     */
    private class FileContentRemoval implements EntityListener {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.entity.EntityListener#onAdd(com.tibco.pof.entity.Entity
         * , boolean)
         */
        public void onAdd(Entity anEntity, boolean wasImported) {
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.entity.EntityListener#onChange(com.tibco.pof.entity
         * .Entity, boolean)
         */
        public void onChange(Entity anEntity, boolean wasImported) {
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.tibco.pof.entity.EntityListener#onRemove(com.tibco.pof.entity
         * .Entity, boolean)
         */
        public void onRemove(Entity anEntity, boolean wasImported) {
            // Null entities are ignored. Anything else is treated as a FileContent, since the
            // listener is registered only for that class, and its cached uploaded archive is
            // removed.
            if (anEntity != null) {
                UploadedApplicationArchiveCache
                        .removeCachedUploadedApplicationArchive((FileContent) anEntity);
            }
        }

    }
}
