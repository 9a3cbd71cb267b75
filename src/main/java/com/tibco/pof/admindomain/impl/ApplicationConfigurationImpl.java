/*
 * Keeps one application's stored configuration in an administration domain and drives its deploy
 * and undeploy. Uploaded archives are numbered FileContent children, and one
 * DeploymentConfiguration child holds the active, editable setup. Each deploy adds a numbered
 * DeploymentConfigurationRevision snapshot. A domain-level Deployment named by this entity's ID
 * carries the runtime configurations and status history. Uploads pass through
 * addUploadedApplicationArchiveInternal, which three-way merges the new archive into the
 * configured one. deploy and undeploy both run runDeploy, which records prior binding statuses,
 * stops bindings, runs server plug-ins, snapshots, commits, sends per-machine agent calls through
 * DeployThread, prunes, truncates history and restarts bindings.
 */
package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.jshma.util.NamedArray;
import COM.TIBCO.hawk.jshma.util.NamedTabularData;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.pof.util.SystemEnvironment;
import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.archive.helpers.VFileFactoryProvider;
import com.tibco.dd.repo.LocalRepoInstanceConfiguration;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.dd.repo.RepoInstanceConfiguration;
import com.tibco.dd.serialdeployment.SerialDeployment;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.tools.RepoDeleteInstance;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.pof.admindomain.ActionsPlugIn;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.DeployedStatus;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.DomainOSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.HawkRunnable;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableApplicationDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDeployment;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableDeploymentConfigurationRevision;
import com.tibco.pof.admindomain.build.MutableFileContent;
import com.tibco.pof.admindomain.build.MutableMachineDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.EarLoadingPlugIn;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityException;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.entity.Revision;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableRevision;
import com.tibco.pof.entity.build.MutableRevisionContainer;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.escape.RVSubjectElementEscapeHandler;
import com.tibco.pof.template.escape.RepoInstanceNameEscapeHandler;
import com.tibco.pof.util.Strings;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;
import com.tibco.util.SingleThreadedByteArrayOutputStream;
import com.tibco.util.VersionNumber;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * ApplicationConfigurationImpl
 *
 * Internal Implementation of {@link com.tibco.pof.admindomain.ApplicationConfiguration}
 *
 */
public class ApplicationConfigurationImpl
        extends AbstractLogicalEntity
        implements MutableApplicationConfiguration, MutableRevisionContainer, MonitorProvider {

    /**
     * Free-text contact; setContact passes old and new value to maybeMarkForStorage so the entity
     * is flagged for storage when it changes.
     */
    protected String mContact = null;

    /**
     * Defaults to true; restartStoppedBindings reads it from the freshly reloaded entity, and
     * false stops any binding restart after a deploy.
     */
    protected boolean mStartAfterDeploy = true;
    /**
     * Read by addUploadedApplicationArchiveInternal: while false and no archive is stored yet, the
     * first upload renames the application and derives the repo instance name from the archive.
     */
    protected boolean mRepoInstanceNameSet = false;

    /**
     * Only the folder URI is persisted; getParentFolder resolves it through the domain on each
     * call, and null means no folder.
     */
    protected String mParentFolderURI = null;

    /**
     * Zero means the next number is not known yet, so addRevision derives it from the last stored
     * revision; after that it holds the last number handed out.
     */
    protected int mLastDeployedRevisionNumber = 0;

    /**
     * Zero means not yet resolved; getDeployTimeout fills it lazily from a system property or the
     * default.
     */
    protected int mDeployTimeout = 0;
    /**
     * Used when the system property is missing, unparsable or not positive; passed as the timeout
     * of the asynchronous agent deploy and undeploy calls.
     */
    private static final int DEFAULT_DEPLOY_TIMEOUT = 600;
    /**
     * System property name read by getDeployTimeout.
     */
    private static final String DEPLOY_TIMEOUT_PROPERTY = "tra_deploy_timeout";

    /**
     * Entity property holding "true" or "false"; runDeploy passes its negation as the
     * stop-instance flag to the stop and restart steps.
     */
    private static final String SKIP_STOPPING_INSTANCE_PROPERTY = "IS_SKIP_STOPPING_INSTANCE_ENABLED";

    /**
     * Cached deployment name; reset every time the repo instance name cache is cleared.
     */
    protected transient String mtDeploymentName = null;

    /**
     * Caches the active DeploymentConfiguration's name as the repo instance name; cleared by
     * clearRepoInstanceNameCache.
     */
    protected transient String mtRepoInstanceName = null;

    /**
     * Caches the URI of the domain-level Deployment; getActiveDeployment falls back to a lookup by
     * name when this is null or no longer resolves.
     */
    protected transient String mtActiveDeploymentURI = null;

    /**
     * Key looked up first as an entity property and then in the domain's
     * AdministrationDomain.properties file.
     */
    private static final String MAX_REVISION_PROPERTY = "MaxDeploymentRevision";

    /**
     * Returns the stored contact, null until set.
     */
    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        maybeMarkForStorage(mContact, contact);
        mContact = contact;
    }

    public final Class getEntityType() {
        return ApplicationConfiguration.class;
    }

    /**
     * Returns null when no Deployment has been created for this application.
     */
    public MutableDeployment getMutableActiveDeployment() {
        return (MutableDeployment) getActiveDeployment();
    }

    public List getOperations() {
        return AuthorizationDomain.BASIC_OPERATIONS;
    }

    /**
     * The parent folder is the only authorization parent; without a folder URI the method returns
     * null rather than an empty list.
     */
    public List getAuthorizableParents() {
        ApplicationConfigurationFolder parent = getParentFolder();
        if (parent == null) {
            return null;
        } else {
            List list = new ArrayList();
            list.add(parent);
            return list;
        }
    }

    /**
     * The single element is the active Deployment and is null before
     * setActiveDeploymentConfiguration has created one.
     */
    public List getAuthorizableChildren() {
        List list = new ArrayList();
        list.add(getActiveDeployment());
        return list;
    }

    public List getChainedOperations(String operation) {
        return AuthorizationDomain.CHAINED_OPERATIONS.getList(operation);
    }

    /**
     * Revisions are children of this type, each named by its revision number (see addRevision).
     */
    protected Class getRevisionEntityType() {
        return DeploymentConfigurationRevision.class;
    }

    public List getRevisions() {
        return getChildren(getRevisionEntityType());
    }

    /**
     * Looks up a revision child by ID and casts it to the mutable form.
     */
    public MutableRevision getMutableRevisionByID(String strID) {
        return (MutableRevision) getChildByID(getRevisionEntityType(), strID);
    }

    /**
     * Numbers a new revision one above the last one. With mLastDeployedRevisionNumber at 0 and
     * stored revisions 1, 2 and 3 the new one is 4; with the field at 7 it is 8 whatever the list
     * holds; with no revisions at all it is 1.
     */
    public MutableRevision addRevision(Class revisionClass, Entity revisable, String strDescription) {
        int revisionNumber = 1;
        if (mLastDeployedRevisionNumber == 0) {
            List revisions = getRevisions();
            if (revisions != null && revisions.size() > 0) {
                // Takes the last element as the highest number, so it depends on getRevisions
                // returning revisions in creation order.
                revisionNumber = ((Revision) revisions.get(revisions.size() - 1)).getRevisionNumber() + 1;
            }
        } else {
            revisionNumber = mLastDeployedRevisionNumber + 1;
        }

        // Recorded before the child is added, so later calls in the same session skip rescanning
        // the revision list.
        mLastDeployedRevisionNumber = revisionNumber;

        // The child's name is the number as text, e.g. "4", which getMutableRevisionByID and the
        // status history rely on.
        MutableRevision revision = (MutableRevision) this.addChild(revisionClass, "" + revisionNumber);
        revision.setDescription(strDescription);
        revision.setEntity(revisable);
        // The revision records the user of the domain's default authentication context.
        revision.setUserName(getMutableDomain().getDefaultAuthenticationContext().getUserName());
        return revision;

    }

    public ApplicationConfigurationFolder getParentFolder() {
        if (mParentFolderURI == null) {
            return null;
        }

        // Resolved freshly on every call, so a moved or deleted folder shows up at once; may
        // return null if the URI no longer resolves.
        return (ApplicationConfigurationFolder) getDomain().getEntityByURI(mParentFolderURI);
    }

    public DeploymentConfiguration getActiveDeploymentConfiguration() {
        // Null until setActiveDeploymentConfiguration has added a configuration child.
        return (DeploymentConfiguration) getChild(DeploymentConfiguration.class);
    }

    public void setParentFolder(ApplicationConfigurationFolder parent) {
        // Storage is flagged before the argument check, so a rejected null still leaves the entity
        // marked.
        markForStorage();
        if (parent == null) {
            throw new IllegalArgumentException("Parent must always be specified");
        }
        mParentFolderURI = parent.getURI();
    }

    public String getDisplayName() {
        String name = getName();
        // Underscores become spaces, e.g. "Order_Entry" becomes "Order Entry".
        name = name.replace('_', ' ');
        return name;
    }

    public String toString() {
        // The detailed form with name and description is used only when
        // AdministrationDomain.isShowDetails is on.
        if (AdministrationDomain.isShowDetails()) {

            StringBuffer sb = new StringBuffer();

            sb.append(getName() + "{");
            sb.append("name=" + getName());
            sb.append(", description=" + mDescription);
            sb.append("}");

            return sb.toString();
        } else {
            return super.toString();
        }
    }

    public String getDisplayName(Locale locale) {
        // FIXME: Localize
        String temp = Strings.replaceAll(getName(), " ", null);
        return temp;
    }

    /**
     * Runs only for entities not yet stored. Except for the admin server application, the repo
     * instance name must start with the domain name and a dash: in domain "Prod" a name
     * "Prod-Orders" passes and "Orders" fails with POF-12096. It then rejects a name already used
     * by any other application in the domain (POF-12083) and finally points matching local repo
     * configurations at the name.
     */
    public void ensureRepoInstanceNameIsUnique()
            throws EntityInvalidSyntaxException {
        if (!isNew()) {
            return;
        }

        // getRepoInstanceName throws EntityStoreException when no active deployment configuration
        // exists.
        String proposedName = getRepoInstanceName();


        String prefix = getDomain().getName();

        // The admin server application is exempt from the domain-prefix rule but not from the
        // duplicate check below.
        if (!this.equals(((AdminDomain) getDomain()).getAdminServerApplicationConfiguration())) {
            if ((proposedName == null) || (!proposedName.startsWith(prefix + '-'))) {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12096", new String[]{prefix + '-'});
            }
        }
        // Scans every application configuration in the domain; this one is skipped by equals so it
        // never collides with itself.
        List allApps = AdministrationDomain.instance(getDomain().getDefaultAuthenticationContext()).getAllApplicationConfigurations();

        Iterator iter = allApps.iterator();
        while (iter.hasNext()) {
            ApplicationConfiguration app = (ApplicationConfiguration) iter.next();
            String appRepoInstName = app.getRepoInstanceName();
            if ((!app.equals(this)) &&
                    (appRepoInstName != null) &&
                    (appRepoInstName.equals(proposedName))) {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12083", new String[]{proposedName, app.getFullName("=>", null, false)});
            }
        }

        //try to find any local repo instance configurations and redirect them
        if (getActiveDeploymentConfiguration() != null) {
            try {
                // Failures anywhere in this block are logged at debug and swallowed; by this point
                // the uniqueness checks have already passed.
                ServiceArchive sa = getActiveDeploymentConfiguration().getConfiguredApplicationArchive();
                if (sa != null) {
                    RepoInstance descriptor = (RepoInstance)
                            sa.getDeploymentDescriptorByName
                                    (RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                                            "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
                    if (descriptor != null) {
                        String repoInstLocalURL = null;
                        // The selected configuration's instance name is the value every matching
                        // available configuration is compared against.
                        com.tibco.dd.repo.RepoInstanceConfiguration curCfg = descriptor.getSelectedRepoInstanceConfiguration();
                        if (curCfg != null) {
                            repoInstLocalURL = curCfg.getInstanceName();
                        }

                        List availableCfgs = descriptor.getAvailableConfigurations();
                        // Each available configuration whose instance name equals the selected
                        // one's, including the selected one itself, is renamed to the
                        // application's repo instance name.
                        for (Iterator it = availableCfgs.iterator(); it.hasNext();) {
                            com.tibco.dd.repo.RepoInstanceConfiguration curChk = (com.tibco.dd.repo.RepoInstanceConfiguration) it.next();

                            if ((curChk != null) &&
                                    (curChk.getInstanceName() != null) &&
                                    (repoInstLocalURL != null) &&
                                    (curChk.getInstanceName().equals(repoInstLocalURL))) {
                                curChk.setInstanceName(getRepoInstanceName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
            }
        }
    }


    /**
     * Storage-time validation: the superclass check runs first, then the application must be
     * stored at top level with no entity-store parent (POF-12035), then its name must be unique
     * among its folder's applications, and last the repo instance name must be unique.
     */
    public void onStore(Entity parent)
            throws EntityInvalidSyntaxException, EntityLockedException {
        super.onStore(parent);
        if (getEntityStoreParent() != null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                    new String[]{ApplicationConfiguration.class.getName(),
                            AdministrationDomain.class.getName(), getEntityStoreParent().getEntityType().getName()});
        }

        // make sure that name is unique under the parent (for storage)
        ApplicationConfigurationFolder folder = getParentFolder();
        if (folder != null) {
            if (getName() != null) {

                List children = folder.getApplicationConfigurations();
                for (Iterator iter = children.iterator();
                     iter.hasNext();) {
                    Entity e = (Entity) iter.next();
                    if ((e.getName() != null) && (e.getName().equals(getName())) &&
                            (!e.getID().equals(getID()))) {
                        throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12008",
                                new Object[]{e.getName(), getName(), getEntityType().getName()});
                    }
                }
            }
        }
        ensureRepoInstanceNameIsUnique();
    }


    /**
     * Uses DeploymentConfigurationImpl as the configuration class.
     */
    public MutableDeploymentConfiguration setActiveDeploymentConfiguration() {
        return setActiveDeploymentConfiguration(DeploymentConfigurationImpl.class);
    }

    /**
     * Passes no archive so the configuration is named from domain and application name; every
     * checked failure is rethrown as EntityStoreException.
     */
    public MutableDeploymentConfiguration setActiveDeploymentConfiguration(Class deploymentConfigurationClass) {
        try {
            return setActiveDeploymentConfiguration(deploymentConfigurationClass, null);
        } catch (IOException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (SAXException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (InstantiationException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (IllegalAccessException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (InvocationTargetException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (XmlAtomicValueCastException e) {
            throw new EntityStoreException(getLogCategory(), e);
        }

    }

    /**
     * Parses each stored FileContent into an ApplicationArchive; entries that fail to parse are
     * left out, so this list can be shorter than getApplicationArchives.
     */
    public List getUploadedApplicationArchives() {
        List accum = new ArrayList();

        List list = this.getChildren(FileContent.class);
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            FileContent child = (FileContent) iter.next();
            try {
                ApplicationArchive arch = ApplicationArchiveFactory.getApplicationArchive(child.getInputStream());
                accum.add(arch);
            } catch (Exception e) {
                // ignore
            }
        }
        return accum;
    }

    /**
     * Clear anything that it has cached so that someone who gets the
     * entity can see changes since the domain was last commited.
     */
    public void clearCache() {

        DeploymentConfigurationRevision active =
                this.getActiveDeploymentConfigurationRevision();

        List children = this.getDeploymentConfigurationRevisions();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            DeploymentConfigurationRevision cur = (DeploymentConfigurationRevision) iter.next();
            if (cur != active) {
                cur.clearCache();
            }
        }

        // Only configuration children already loaded into memory are cleared; null means none are
        // cached and nothing is loaded just to clear it.
        List ls = getCachedChildren(DeploymentConfiguration.class);
        if (null != ls) {
            for (int i = 0; i < ls.size(); ++i) {
                ((DeploymentConfiguration) ls.get(i)).clearCache();
            }
        }

    }

    /**
     * Replaces the active configuration: the old one is marked for deletion and a new child is
     * added. With an archive, the upload path sets content and naming. Without one, the name is
     * the escaped domain and application names joined by a dash, e.g. domain "Prod" and
     * application "Orders" give the escaped form of "Prod-Orders", and setUniqueName then adjusts
     * it to avoid a clash. The admin server application uses its own name alone.
     */
    MutableDeploymentConfiguration setActiveDeploymentConfiguration(Class deploymentConfigurationClass, ApplicationArchive appArchiveInitBy) throws IOException,
            SAXException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException,
            XmlAtomicValueCastException {
        // Flagged first so the change to the configuration child is stored on the next commit.
        markForStorage();

        if (getMutableActiveDeploymentConfiguration() != null) {
            getMutableActiveDeploymentConfiguration().markForDeletion();
        }

        MutableDeploymentConfiguration retVal;
        // The child name is null here and is set below or by the upload path.
        retVal = (MutableDeploymentConfiguration)
                addChild(deploymentConfigurationClass, null);

        // Only init if no archive was given.
        if (appArchiveInitBy != null) {
            addUploadedApplicationArchive(appArchiveInitBy);
        } else {

            // By default, set the repo instance name to a unique
            // concatenation of domain name, app name.
            if (this.equals(
                    ((AdminDomain)this.getDomain()).
                            getAdminServerApplicationConfiguration())) {
                RepoInstanceNameEscapeHandler escaper =
                        new RepoInstanceNameEscapeHandler();
                retVal.setName(escaper.escape(getName()));
            } else {
                String nameToUse = getDomain().getName() +
                        "-" + getName();
                RepoInstanceNameEscapeHandler escaper =
                        new RepoInstanceNameEscapeHandler();
                retVal.setName(escaper.escape(nameToUse));
            }
            retVal.setUniqueName();
        }

        // A missing Deployment is created under the domain and named by this entity's ID, which is
        // the name getActiveDeployment looks it up by.
        if (getActiveDeployment() == null) {
            DeploymentImpl dep = (DeploymentImpl) getMutableDomain().addChild(
                    DeploymentImpl.class, getID());
            dep.setApplicationConfiguration(this);
        }

        return retVal;
    }

    public MutableDeploymentConfiguration getMutableActiveDeploymentConfiguration() {
        return (MutableDeploymentConfiguration) getActiveDeploymentConfiguration();
    }

    public MutableDeploymentConfigurationRevision getMutableDeploymentConfigurationRevisionByID(String strID) {
        return (MutableDeploymentConfigurationRevision) getMutableRevisionByID(strID);
    }

    /**
     * The new revision snapshots the current active deployment configuration and carries the given
     * description.
     */
    public MutableDeploymentConfigurationRevision addDeploymentConfigurationRevision(String strDescription) {
        return (MutableDeploymentConfigurationRevision) addRevision(DeploymentConfigurationRevisionImpl.class,
                getActiveDeploymentConfiguration(), strDescription);
    }

    /**
     * Makes the set of runtime configurations be the same as
     * the set of Service Container Bindings.
     */
    void synchronizeDeploymentConfigurationWithRuntimeConfiguration() {
        // Make the set of runtime config objects that should be there.
        Map needed = new HashMap();


        // The map collects IDs of every binding, service configuration and OS process in use. The
        // pruning loops at the end keep a runtime configuration only when its name equals one of
        // these IDs; anything else under the Deployment is marked for deletion.
        MutableDeployment dep = this.getMutableActiveDeployment();
        if (dep == null) {
            // no Deployment object to attach runtime configurations to
            if (getLogger().isRoleActive("warnRole")) {
                getLogger().debug("warnRole",getLogCategory(),"Could not find Deployment for ApplicationConfiguration: " +
                        this,null);
            }
            return;
        }

        // Make the runtime configurations match the deployment configuration.

        List bindings = getActiveDeploymentConfiguration()
                .getServiceContainerBindings();
        Iterator bindIter = bindings.iterator();
        while (bindIter.hasNext()) {
            ServiceContainerBinding binding = (ServiceContainerBinding) bindIter.next();

            // Skip disabled bindings.
            if (binding.getLastDeploymentStatus() == DeploymentStatus.DISABLED) {
                continue;
            }

            // We need to have runtime config for this binding.
            needed.put(binding.getID(), null);

            // We may need to create a new service instance.
            ServiceConfiguration serviceConfig = binding.getServiceConfiguration();
            OSProcess osProcess = binding.getOSProcess();
            // A binding without a process keeps its own runtime entry (its ID was recorded above)
            // but its service and process entries are not recorded from this binding.
            if (osProcess == null) {
                if (getLogger().isRoleActive("warnRole")) {
                    getLogger().debug("warnRole",getLogCategory(),
                            "Could not find process for binding: " + binding.getURI(),null);
                }
                continue;
            }

            needed.put(serviceConfig.getID(), null);

            // Gets or creates the service runtime configuration; its binding runtime configuration
            // hangs below it.
            MutableServiceRuntimeConfiguration srtc = dep.getMutableServiceRuntimeConfiguration(serviceConfig);
            if (srtc == null) {
                srtc = dep.addServiceRuntimeConfiguration(serviceConfig);
            }

            MutableServiceContainerBindingRuntimeConfiguration bindingConfig = srtc.getMutableServiceContainerBindingRuntimeConfiguration(binding);
            if (bindingConfig == null) {
                // Binding properties are copied only when the runtime configuration is first
                // created; existing runtime configurations keep their earlier values.
                bindingConfig = srtc.addServiceContainerBindingRuntimeConfiguration(ServiceContainerBindingRuntimeConfigurationImpl.class, binding);

                Iterator iter = binding.getPropertyNames().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    bindingConfig.setProperty(key, binding.getProperty(key));
                }
            }
            needed.put(osProcess.getID(), null);

            OSProcessRuntimeConfiguration osRuntimeConfig = null;
            // Container configurations get their runtime configuration under the Deployment, while
            // DomainOSProcess runtime configurations live under the process's ContainerSoftware.
            if (osProcess instanceof ContainerConfiguration) {
                ContainerConfiguration process = (ContainerConfiguration) osProcess;
                ContainerRuntimeConfiguration containerConfig = dep.getContainerRuntimeConfiguration(process);
                if (containerConfig == null) {
                    containerConfig = dep.addContainerRuntimeConfiguration(process);
                }
                osRuntimeConfig = containerConfig;
            } else if (osProcess instanceof DomainOSProcess) {

                ContainerSoftware cs = osProcess.getContainerSoftware();
                // Without container software no runtime configuration is made and the binding's
                // runtime configuration gets null.
                if (cs != null) {
                    DomainOSProcessRuntimeConfiguration dorc =
                            cs.getDomainOSProcessRuntimeConfiguration((DomainOSProcess) osProcess);
                    if (dorc == null) {
                        dorc = ((MutableContainerSoftware) cs).addDomainOSProcessRuntimeConfiguration(
                                (DomainOSProcess) osProcess);
                    }
                    osRuntimeConfig = dorc;
                }

            } else {
                // Any other process type aborts the whole synchronization midway; configurations
                // already added in earlier iterations stay.
                throw new IllegalArgumentException("Failed to recognize OSProcess of type: " +
                        osProcess.getClass().getName());
            }

            bindingConfig.setOSProcessRuntimeConfiguration(osRuntimeConfig);
        }

        // Delete any container config we don't apparently need.
        List containerConfigs = dep.getContainerRuntimeConfigurations();
        for (Iterator iter = containerConfigs.iterator();
             iter.hasNext();) {
            MutableContainerRuntimeConfiguration ccfg = (MutableContainerRuntimeConfiguration) iter.next();
            if (!needed.containsKey(ccfg.getName())) {
                ccfg.markForDeletion();
            }
        }

        // Delete any service or binding config we apparently don't need.
        List serviceConfigs = dep.getServiceRuntimeConfigurations();
        for (Iterator iter = serviceConfigs.iterator();
             iter.hasNext();) {
            MutableServiceRuntimeConfiguration scfg = (MutableServiceRuntimeConfiguration) iter.next();

            // A service runtime configuration not in use is deleted as a whole, so its binding
            // runtime configurations are not checked one by one.
            if (!needed.containsKey(scfg.getName())) {
                scfg.markForDeletion();
                continue;
            }

            // The variable is reused for the binding runtime configurations below a surviving
            // service runtime configuration.
            containerConfigs = scfg.getServiceContainerBindingRuntimeConfigurations();
            for (Iterator iter1 = containerConfigs.iterator();
                 iter1.hasNext();) {
                MutableServiceContainerBindingRuntimeConfiguration bcfg =
                        (MutableServiceContainerBindingRuntimeConfiguration) iter1.next();
                if (!needed.containsKey(bcfg.getName())) {
                    bcfg.markForDeletion();
                }
            }
        }
    }

    /**
     * Passes no console, so recordBindingStatuses falls back to the domain's HawkConsoleBase.
     */
    public void deploy(String deployDescription, int timeoutMillis) throws EntityInvalidSyntaxException {
        deploy(deployDescription, timeoutMillis, null);
    }

    /**
     * Uses -1 as the timeout and no console.
     */
    public void deploy(String deployDescription) throws EntityInvalidSyntaxException {
        deploy(deployDescription, -1, null);
    }

    /**
     * Uses -1 as the timeout and the given console.
     */
    public void deploy(String deployDescription, HawkConsoleBase hawkConsole) throws EntityInvalidSyntaxException,
            MicroAgentException,
            HawkConsoleException {
        deploy(deployDescription, -1, hawkConsole);
    }

    /**
     * Entry point for deploy. An application deployed through the TSM path has to be committed
     * once before its first deploy. On success the event is audited and cleanupServerInstances
     * removes the previous local repo instance; an IOException is audited as a failure and
     * rethrown as EntityStoreException. EntityInvalidSyntaxException passes through without an
     * audit entry.
     */
    public void deploy(String deployDescription, int timeoutMillis, HawkConsoleBase base) throws EntityInvalidSyntaxException {

        if (isNew() && isDeployedWithTSM()) {
            throw new IllegalArgumentException("Must commit application once before deploying");
        }

        TimeTracker t = null;
        InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();
        // The timer runs only when this instrument is enabled and is stopped in finally even on
        // failure.
        if (ic.isInstrumentEnabled("INTERVAL_DEPLOY")) {
            t = ic.getTimeInstrument("INTERVAL_DEPLOY").start(getDeploymentName());
        }
        try {

            runDeploy(deployDescription, timeoutMillis, base, true );

            logEvent("Deployed application "+ this.getName(),getDomain().getDefaultAuthenticationContext().getUserName(),true);

            cleanupServerInstances();

        } catch (IOException e) {
            logEvent("Deployed application "+ this.getName(),getDomain().getDefaultAuthenticationContext().getUserName(),false);
            throw new EntityStoreException(getLogCategory(), e);
        } finally {
            if (t != null) {
                t.stop();
            }
            // An explicit garbage collection runs after every deploy attempt, successful or not.
            System.gc();
        }
    }

    /**
     * Shared body of deploy (isDeploy true) and undeploy (false). The order matters: prior
     * statuses are recorded and bindings stopped before anything changes, plug-ins run before the
     * snapshot, the state is committed before agents are told which commit to load, and pruning,
     * truncation and a second commit happen before bindings are restarted from the reloaded
     * entity.
     */
    private void runDeploy(String deployDescription, int timeoutMillis, HawkConsoleBase base, boolean isDeploy) throws EntityInvalidSyntaxException, IOException {
        // for dynamic symmetric key (DSK)

        if (isDeploy) {
            // The dynamic symmetric key checks run only on deploy; undeploy leaves both flags as
            // they are.
            boolean symKeyEnable =
                    getMutableActiveDeploymentConfiguration().getSymmetricKeyEnable();
            if (symKeyEnable) {
                // The key is allowed only with a database entity store; any other store aborts the
                // deploy with a RuntimeException.
                if (!(getEntityStore() instanceof DBEntityStore)) {
                    throw new RuntimeException(
                            "Dynamic symmetric key only can be used in DB based domain");

                }

                RepoInstance repoInfo = null;
                //note : ApplicationArchive may be null.
                ApplicationArchive applicationArchive = null;
                // A failure to build the configured archive is swallowed and treated as having no
                // archive, which skips the repository check.
                try {
                    applicationArchive = getMutableActiveDeploymentConfiguration().getConfiguredApplicationArchive();
                } catch (Exception e) {
                    ;
                }

                if (applicationArchive != null) {
                    repoInfo = (RepoInstance) applicationArchive.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
                }
                if (repoInfo != null) {
                    RepoInstanceConfiguration cfg = repoInfo.getSelectedRepoInstanceConfiguration();

                    boolean isLocal = cfg instanceof LocalRepoInstanceConfiguration;
                    // With a repository descriptor present, the selected repository configuration
                    // has to be local.
                    if (!isLocal) {
                        throw new RuntimeException(
                                "Dynamic symmetric key can not be used in remote repository");
                    }
                }


                List bindings = getActiveDeploymentConfiguration().getServiceContainerBindings();

                Iterator it = bindings.iterator();

                while (it.hasNext()) {
                    com.tibco.pof.admindomain.ServiceContainerBinding binding =
                            (com.tibco.pof.admindomain.ServiceContainerBinding) it.next();

                    Machine machine = binding.getOSProcess().getMachine();
                    // Machines whose agent is down are skipped, so their version is not checked.
                    if (!machine.isAgentAlive()) {
                        continue;
                    }
                    String tsmVersion;
                    try {
                        tsmVersion = machine.getTSMVersion();
                    } catch (Exception e) {
                        // A failed version query becomes an IOException, which deploy turns into
                        // an audited failure.
                        throw new IOException(
                                "Check TSM version error." +
                                        "Dynamic symmetric key can not be used in deploying at this time");
                    }


                    // Underscore-separated versions are normalised, e.g. "5_7_1" becomes "5.7.1",
                    // before comparison.
                    if (tsmVersion.contains("_")) {
                        tsmVersion = tsmVersion.replace("_", ".");
                    }

                    if (VersionNumber.getVersionNumber(tsmVersion) <
                            VersionNumber.getVersionNumber("5.6.0.0")) {
                        throw new IOException(
                                "The machine named " + machine.getName() + " do not support using dynamic symmetric key");
                    }

                }
                getMutableActiveDeploymentConfiguration().setSymmetricKeyUsing(true);
            } else {
                // With the key disabled, the in-use flag is cleared too so no stale key setting is
                // deployed.
                getMutableActiveDeploymentConfiguration().setSymmetricKeyEnable(false);
                if (getMutableActiveDeploymentConfiguration().getSymmetricKeyUsing()) {
                    getMutableActiveDeploymentConfiguration().setSymmetricKeyUsing(false);
                }
            }
        }

        // The domain singleton may hold its own copy of this entity; clearing its cache makes it
        // see the state about to change.
        ApplicationConfiguration cachedForInstBaseApp = (ApplicationConfiguration) AdministrationDomain.instance().getEntityByURI(this.getURI());
        if (cachedForInstBaseApp != null) {
            cachedForInstBaseApp.clearCache();
        }

        HashMap statusForEachBinding = new HashMap();


        Locale lc = getMutableDomain().getApplicationLevelAuthenticationContext().getLocale();

        Iterator it = getActiveDeploymentConfiguration().getServiceContainerBindings().iterator();

        // The force-redeploy flag is read from the first binding in the list only and applies to
        // the whole run; with no bindings it is false.
        boolean effective = false;

        if (it.hasNext()) {
            effective = ((com.tibco.pof.admindomain.ServiceContainerBinding) it.next()).isForceRedeploymentEnabled();
        }

        Properties printProperties = getDomain().getEntityStoreConfiguration().getProperties();
        // When the entity store is configured with this notifier transport, a remote repository
        // selection is switched to a local one before deploying.
        boolean nofity_ems = printProperties.getProperty("notifier.ems.transport") != null;


        if (nofity_ems) {

            RepoInstance repoInfo = null;

            //note : ApplicationArchive may be null.

            MutableDeploymentConfiguration configuration = getMutableActiveDeploymentConfiguration();

            ApplicationArchive applicationArchive = null;
            try {
                applicationArchive = configuration.getConfiguredApplicationArchive();
            } catch (Exception e) {
                ;
            }

            if (applicationArchive != null) {
                repoInfo = (RepoInstance) applicationArchive.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
            }
            if (repoInfo != null) {
                RepoInstanceConfiguration cfg = repoInfo.getSelectedRepoInstanceConfiguration();

                boolean isLocal = cfg instanceof LocalRepoInstanceConfiguration;
                if (!isLocal) {
                    // The local configuration is found or created under this fixed name.
                    String displayName = "local";

                    LocalRepoInstanceConfiguration ric = null;
                    RepoInstanceConfiguration localRepoInstanceConfiguration = (RepoInstanceConfiguration) repoInfo.getConfigurationByName(displayName);
                    if (null == localRepoInstanceConfiguration) {
                        localRepoInstanceConfiguration = ric = new LocalRepoInstanceConfiguration();
                        ric.setName(displayName);
                        ric.setDescription("local repo url");

                        //set encoding
                        Properties domainProperties = null;
                        try {
                            domainProperties = ((AdminDomain) configuration.getDomain()).getAdministratorConfiguration();
                        } catch (Exception e) {
                            ;
                        }
                        // Encoding comes from the administrator property repo.encoding, trimmed,
                        // defaulting to ISO8859-1 when the property or the whole property set is
                        // missing.
                        String encoding = null != domainProperties ? domainProperties.getProperty("repo.encoding", "ISO8859-1").trim() : "ISO8859-1";
                        ric.setEncoding(encoding);
                        repoInfo.addAvailableConfiguration(ric);
                    }
                    repoInfo.setSelectedRepoInstanceConfiguration(localRepoInstanceConfiguration);

                    // A copy is iterated so removing entries does not disturb the iteration.
                    List configurations = new ArrayList(repoInfo.getAvailableConfigurations());

                    for (Object configurationObject : configurations) {
                        RepoInstanceConfiguration rc = (RepoInstanceConfiguration) configurationObject;
                        // After the switch only local configurations remain in the descriptor.
                        if (!(rc instanceof LocalRepoInstanceConfiguration)) {
                            repoInfo.removeAvailableConfiguration(rc);
                        }
                    }
                    configuration.markForStorage();
                    // This commit happens before any binding is stopped or any deployment status
                    // is recorded.
                    configuration.getMutableDomain().commit();
                }
            }
        }


        // The console returned replaces the caller's, so later steps use the one looked up from
        // the domain when none was passed.
        if (isDeployedWithTSM()) {
            base = recordBindingStatuses(base, statusForEachBinding, isDeploy, timeoutMillis, !isSkipStoppingInstanceEnabled(), effective);
        }

        InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();

        // The revision currently deployed; an undeploy with nothing deployed returns here without
        // creating a status.
        DeploymentConfigurationRevision previousActive = this.getActiveDeployment().getDeploymentConfigurationRevision();

        if ((!isDeploy) && (previousActive == null)) {
            return;
        }

        // Each run adds one ApplicationDeploymentStatus; for undeploy it points at the revision
        // being removed.
        MutableApplicationDeploymentStatus status = ((MutableDeployment) getActiveDeployment()).addApplicationDeploymentStatus();
        if (!isDeploy) {
            status.setIsUndeploy(true);
            status.setDeploymentConfigurationRevision(previousActive);
        }

        status.setDescription(deployDescription);

        // The repo instance URL is refreshed before plug-ins run; a failed lookup keeps the
        // earlier value.
        try {
            getMutableActiveDeploymentConfiguration().setRepoInstanceURL(
                    getMutableActiveDeploymentConfiguration().lookupRepoInstanceURL());
        } catch (IllegalArgumentException iae) {
            // ignore: the repo instance URL could not be looked up
        }

        // Server plug-ins run before a new revision is taken, so they see the configuration as the
        // user left it.
        runServerDeploymentPlugIns(getActiveDeploymentConfiguration(), status, isDeploy, ic);


        status.setHasBeenCalled(true);

        MutableDeploymentConfigurationRevision revision = null;
        if (isDeploy) {

            // The snapshot is taken and attached to the status before runtime configurations are
            // synchronised with the configuration.
            revision = addDeploymentConfigurationRevision(deployDescription);
            status.setDeploymentConfigurationRevision(revision);
            synchronizeDeploymentConfigurationWithRuntimeConfiguration();
        }

        if (isDeployedWithTSM()) {
            // On the TSM path this commits, calls the agents on each machine and then rolls back;
            // the other path just marks everything and commits.
            applyBindingDeploymentStatuses(statusForEachBinding, status, lc, base, isDeploy, ic);
        } else {
            markConfigurationsForStorage();

            TimeTracker t = null;
            if (ic.isInstrumentEnabled("INTERVAL_DEPLOY_PRECOMMIT")) {
                t = ic.getTimeInstrument("INTERVAL_DEPLOY_PRECOMMIT").start(getDeploymentName());
            }
            try {
                getMutableDomain().commit();
            } finally {
                if (t != null) {
                    t.stop();
                }
            }
        }

        // Undeploy drops all service and container runtime configurations of the Deployment.
        if (!isDeploy) {
            // forget the runtime information
            List runtimeConfigs = getActiveDeployment().getServiceRuntimeConfigurations();
            for (Iterator iter = runtimeConfigs.iterator();
                 iter.hasNext();) {
                MutableEntity me = (MutableEntity) iter.next();
                me.markForDeletion();
            }
            runtimeConfigs = getActiveDeployment().getContainerRuntimeConfigurations();

            for (Iterator iter = runtimeConfigs.iterator();
                 iter.hasNext();) {
                MutableEntity me = (MutableEntity) iter.next();
                me.markForDeletion();
            }
        }

        if (isDeploy) {
            // Pruning can rewrite the new revision's content, so it must run after the revision
            // exists and before the second commit.
            pruneRuntimeConfigurations(revision);
        }
        // Old statuses, revisions and archives beyond the configured maximum are removed in the
        // same commit.
        truncateDeploymentRevision();

        {
            TimeTracker t = null;
            if (ic.isInstrumentEnabled("INTERVAL_DEPLOY_POSTCOMMIT")) {
                t = ic.getTimeInstrument("INTERVAL_DEPLOY_POSTCOMMIT").start(getDeploymentName());
            }
            try {
                getMutableDomain().commit();
            } finally {
                if (t != null) {
                    t.stop();
                }
            }
        }

        // Reloaded through the domain singleton so the restart reads the committed state rather
        // than this instance.
        ApplicationConfiguration appConfigForInstBaseRestart = (ApplicationConfiguration) AdministrationDomain.instance().getEntityByURI(this.getURI());

        if (isDeployedWithTSM()) {
            restartStoppedBindings(appConfigForInstBaseRestart, isDeploy, base, status, timeoutMillis, !isSkipStoppingInstanceEnabled(), effective);
        }
        // Clears caches so readers see the committed state.
        clearCache();
    }

    /**
     * Flags every service and container configuration and the active configuration itself, so the
     * following commit writes the whole configuration tree.
     */
    private void markConfigurationsForStorage() {
        List allServiceCfgs = getActiveDeploymentConfiguration().getServiceConfigurations();
        for (Iterator iter = allServiceCfgs.iterator();
             iter.hasNext();) {
            MutableServiceConfiguration cfg = (MutableServiceConfiguration) iter.next();
            cfg.markForStorage();
        }

        List allContainers = getActiveDeploymentConfiguration().getContainerConfigurations();
        for (Iterator iter = allContainers.iterator();
             iter.hasNext();) {
            MutableContainerConfiguration cfg = (MutableContainerConfiguration) iter.next();
            cfg.markForStorage();
        }
        ((MutableDeploymentConfiguration) getActiveDeploymentConfiguration()).markForStorage();
    }

    /**
     * Writes an audit entry only when the audit log server is initialised; otherwise the event is
     * dropped, and AuditSecurityException is ignored.
     */
    protected void logEvent(String eventText,String userName,boolean isSuccess){

        AuditLogClient adc = null;
        try {

            if(DefaultAuditLogClient.isLogServerInitialized()){
                adc = DefaultAuditLogClient.getDefaulClient();
            }

            if (adc != null) {
                // The application name is passed as the audited object and isSuccess as the
                // outcome.
                adc.logDomainEvent(EntityStoreManager.getAuditLogComponent(), userName, 20, this.getName(), isSuccess, eventText);
            }

        } catch (AuditSecurityException e1) {
            // ignore
        }

    }


    /**
     * When the active configuration uses a local repository instance, deletes the
     * repository instance of the latest earlier revision that records one.
     * Returns true if a repository instance was deleted.
     */

    public boolean cleanupServerInstances() {

        // Stays false unless a repository instance is actually deleted.
        boolean deleted = false;

        boolean isLocalRepoInstance = false;

        DeploymentConfiguration currentConfig = this.getActiveDeploymentConfiguration();

        // Cleanup is considered only when the active configuration's last status is IN_SYNC, so a
        // failed deploy keeps the earlier repository instance.
        if ((currentConfig != null) && (currentConfig.getLastDeploymentStatus() == DeploymentStatus.IN_SYNC)) {
            ServiceArchive sa = null;
            try {
                sa = currentConfig.getConfiguredApplicationArchive();
            } catch (Exception e) {
                // nothing
            }
            if (sa != null) {
                RepoInstance descriptor = (RepoInstance) sa.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                        "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
                if (descriptor != null) {
                    com.tibco.dd.repo.RepoInstanceConfiguration cfg = descriptor.getSelectedRepoInstanceConfiguration();
                    // Only clean up if we have a local repo instance.
                    isLocalRepoInstance = (cfg instanceof LocalRepoInstanceConfiguration);


                }
            }
        }

        if (!isLocalRepoInstance) {
            return deleted;
        }

        List revs = getRevisions();

        if (null == revs) {
            return deleted;
        }

        // Starts at the second-to-last revision because the last one is the revision just
        // deployed. With revisions 1 to 4 it looks at 3, then 2, then 1, and the first one that
        // records a descriptor property is processed; the break ends the loop after that one
        // whether deletion succeeded or not.
        PerformUndelayedCleanup:
        for (int i = revs.size() - 2; i >= 0; --i) {

            DeploymentConfigurationRevision revision = (DeploymentConfigurationRevision) revs.get(i);
            // Each revision may store the repository URL of its descriptor under the descriptor
            // type's name.
            String descriptorFileName = ((AbstractChildEntity) revision).getProperty(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE.toString());
            if (null == descriptorFileName) {
                continue;
            }

            // URLs without an embedded ticket get one appended before a client is created.
            if (descriptorFileName.indexOf(":embeddedTicket") < 0) {
                descriptorFileName = descriptorFileName + ":embeddedTicket=" + createTicketSuffix();
            }
            try {
                RepoClient client = RepoFactory.newClient(descriptorFileName);
                if (null != client) {
                    // The client is used only to read the instance name for the log message and is
                    // destroyed before the instance is deleted.
                    String fileName = client.getInstanceInfo().getName();
                    client.destroy();
                    RepoDeleteInstance.doWork(descriptorFileName, false);

                    String message = (new EntityException("POF-12111", new Object[]{fileName})).getMessage();
                    getLogger().debug("infoRole",getLogCategory(),message,null);
                    deleted = true;

                }
            } catch (Exception e) {
                // Any failure is logged and deleted stays false; the loop still ends after this
                // revision.
                getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
            }

            break PerformUndelayedCleanup;
        }
        return deleted;
    }


    // Ticket appended to repository URLs that do not carry one.
    private String createTicketSuffix() {
        // Returns the EMBEDDED_TICKET constant, appended after ":embeddedTicket=" by
        // cleanupServerInstances.
        return EMBEDDED_TICKET;
    }

    private static final String EMBEDDED_TICKET = "EMBEDDED-TICKET-PLACEHOLDER";

    /**
     * Records, for each enabled binding, its last deployment status and its process's status in
     * one map keyed by both binding and OSProcess objects. Disabled bindings are left out, and
     * later steps treat them as absent. A process that is not a ContainerConfiguration gets its
     * binding's status. Bindings are stopped only when the application has been deployed before.
     */
    private HawkConsoleBase recordBindingStatuses(HawkConsoleBase base, Map statusForEachBinding, boolean isDeploy, int timeoutMillis, boolean stopInstanceAfterDeploy, boolean effective) {
        // With no console given the domain's is used; a failed lookup is logged and base stays
        // null, which later makes every stop and deploy call skip its machine.
        if (base == null) {
            try {
                AdminDomain adminDomain = (AdminDomain) getDomain();
                base = adminDomain.getHawkConsoleBase();
            } catch (Exception e) {
                getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
            }
        }

        /*
        * Record all pertinent statuses to the HashMap.
        */

        DeploymentConfiguration pDepConfig = getActiveDeploymentConfiguration();
        Iterator it = pDepConfig.getServiceContainerBindings().iterator();

        while (it.hasNext()) {

            com.tibco.pof.admindomain.ServiceContainerBinding binding =
                    (com.tibco.pof.admindomain.ServiceContainerBinding) it.next();

            int bindingDeploymentStatusCode = binding.getLastDeploymentStatus();
            if (bindingDeploymentStatusCode == DeploymentStatus.DISABLED) {
                continue;
            }

            OSProcess process = binding.getOSProcess();

            Machine machine = process.getMachine();

            if (base != null) {
                if (machine != null) {
                    machine.isAgentAlive();
                }
            }

            Integer previousBindingDeploymentStatus = new Integer(bindingDeploymentStatusCode);
            statusForEachBinding.put(binding, previousBindingDeploymentStatus);
            // The names of what is currently deployed are recorded on the editable binding and
            // container before this run changes them.
            com.tibco.pof.admindomain.ServiceContainerBinding deployedBinding = binding.getDeployedServiceContainerBinding();
            if (deployedBinding != null) {
                ((MutableServiceContainerBinding) binding).setLastDeployedName(deployedBinding.getName());
            }

            int processDepoymentStatusCode;
            if (process instanceof ContainerConfiguration) {
                ContainerConfiguration deployedContainerConfig = ((ContainerConfiguration) process).getDeployedContainerConfiguration();
                if (deployedContainerConfig != null) {
                    ((MutableContainerConfiguration) process).setLastDeployedName(deployedContainerConfig.getName());
                }
                processDepoymentStatusCode = ((ContainerConfiguration) process).getLastDeploymentStatus();
            } else {
                processDepoymentStatusCode = bindingDeploymentStatusCode;
            }

            Integer previousProcessDeploymentStatus = new Integer(processDepoymentStatusCode);
            // Several bindings on one process write the same key, so the process entry holds the
            // value from the last binding seen.
            statusForEachBinding.put(process, previousProcessDeploymentStatus);
        }


        /*
        * Stop relevant bindings.
        */

        if ((this.getActiveDeployment() != null) && (this.getActiveDeployment().getActiveApplicationDeploymentStatus() != null)) {
            stopBindingsOnMachines(base, statusForEachBinding, isDeploy, timeoutMillis, stopInstanceAfterDeploy, effective);
        }
        return base;
    }

    /**
     * Runs each server deployment plug-in of the configuration in list order, only on the TSM path
     * and only when an administrator model exists. Each outcome is recorded on the status: null
     * for success or the Throwable, including errors, for failure; one failing plug-in does not
     * stop the rest.
     */
    private void runServerDeploymentPlugIns(DeploymentConfiguration depConfig, MutableApplicationDeploymentStatus depStatus, boolean isDeploy, InstrumentCollection ic) {

        AdministratorModel model = ConsoleFactory.getAdministratorModel((AdminDomain) getDomain());

        if ((isDeployedWithTSM()) && (model != null)) {


            List plugIns = depConfig.getServerDeploymentPlugIns();
            // The full plug-in list is recorded before any runs, so the status lists plug-ins that
            // never reported.
            depStatus.setCalledPlugIns(plugIns);
            for (Iterator iter = plugIns.iterator(); iter.hasNext();) {
                ServerDeploymentPlugIn plugIn = (ServerDeploymentPlugIn) iter.next();

                String name = isDeploy ? "INTERVAL_SERVER_DEPLOY_PLUGIN"
                        : "INTERVAL_SERVER_UNDEPLOY_PLUGIN";

                TimeTracker t = null;
                if (ic.isInstrumentEnabled(name)) {
                    t = ic.getTimeInstrument(name).start(getDeploymentName() + "->" + plugIn.getClass().getName());
                }
                try {
                    if (isDeploy) {
                        plugIn.onDeploy(depConfig);
                    } else {
                        plugIn.onUndeploy(depConfig);
                    }
                    depStatus.setServerPlugInStatus(plugIn, null);
                } catch (Throwable e) {
                    if (Logger.getLogger().isRoleActive("errorRole")) {
                        Logger.getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                    }
                    depStatus.setServerPlugInStatus(plugIn, e);
                } finally {
                    if (t != null) {
                        t.stop();
                    }
                }
            }
        }
    }


    /**
     * Restarts bindings after a successful deploy. Nothing happens on undeploy, without a console,
     * or when start-after-deploy is off. A binding is skipped when its status is in sync and force
     * redeploy is off, or when its process has no container software, no remote management or no
     * live agent. Otherwise it is started only if its deployment status reports all children
     * successful.
     */
    private void restartStoppedBindings(ApplicationConfiguration refreshedAppConfig, boolean isDeploy, HawkConsoleBase base, MutableApplicationDeploymentStatus depStatus, int timeoutMillis, boolean stopInstanceAfterDeploy, boolean effective) {

        if (!refreshedAppConfig.getStartAfterDeploy() ||
                !isDeploy ||
                (base == null)) {
            return;
        }

        // Iterates the reloaded entity's runtime configurations, i.e. the set produced by this
        // deploy.
        List runtime = refreshedAppConfig.getActiveDeployment().getServiceContainerBindingRuntimeConfigurations();
        for (Iterator iter = runtime.iterator(); iter.hasNext(); ) {

            MutableServiceContainerBindingRuntimeConfiguration runtimeConfiguration =
                    (MutableServiceContainerBindingRuntimeConfiguration) iter.next();


            com.tibco.pof.admindomain.ServiceContainerBinding binding =
                    runtimeConfiguration.getServiceContainerBinding();
            if (binding == null) {
                continue;
            }

            OSProcess machine = binding.getOSProcess();
            if (machine == null) {
                continue;
            }

            Machine hostMachine = machine.getMachine();
            ContainerSoftware cs = machine.getContainerSoftware();

            // Bindings without a status from this run are skipped entirely.
            ServiceContainerBindingDeploymentStatus sds =
                    depStatus.
                            getServiceContainerBindingDeploymentStatus(binding);

            if (sds != null) {

                // An in-sync binding was not sent to its machine in this run (unless force
                // redeploy is on), so it was neither stopped nor changed and needs no restart.
                boolean isSkipStopped = sds.isInSync() && !effective;

                if (isSkipStopped) continue;

                // Skip processes without container software, without remote
                // management support, or whose agent is not running.
                if (cs == null) {
                    continue;
                }

                if (!cs.isRemoteMgmtSupported()) {
                    continue;
                }

                if (!hostMachine.isAgentAlive()) {
                    continue;
                }

                if (sds.haveChildrenCompletedSuccessfully()) {

                    try {
                        // When instances are not stopped before deploy (skip-stopping enabled), a
                        // running binding is stopped here first so the start picks up the new
                        // deployment.
                        if (!stopInstanceAfterDeploy && binding.getRunningState() == HawkRunnable.STATE_RUNNING) {
                            binding.stop(timeoutMillis);
                        }
                        binding.start();
                    } catch (MicroAgentException e) {
                        getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                    } catch (HawkConsoleException e) {
                        getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                    }
                } else {
                    getLogger().debug("debugRole", getLogCategory(), "Problem" +
                            " with binding deployment status or children haven't" +
                            " completed successfully, so not restarting on machine " +
                            hostMachine.getName(), null);
                }
            }
        }
    }

    // After a deploy, removes configurations marked for deletion on the next revision
    // and the runtime configurations of undeployed or disabled items. If anything was
    // deleted, the given revision takes the content of a freshly recorded revision.

    private void pruneRuntimeConfigurations(DeploymentConfigurationRevision newRevisionToUpdate) throws IOException {

        // Counts configurations removed for good; a nonzero count means the new revision has to be
        // rewritten.
        int nMarkForDelete = 0;

        // Prune service binding runtime configurations
        {
            List configurations = getActiveDeploymentConfiguration().getServiceContainerBindings();
            Iterator it = configurations.iterator();
            while (it.hasNext()) {
                MutableServiceContainerBinding scb = (MutableServiceContainerBinding) it.next();
                MutableServiceContainerBindingRuntimeConfiguration runtime = (MutableServiceContainerBindingRuntimeConfiguration)
                        scb.getServiceContainerBindingRuntimeConfiguration();
                // A binding marked for deletion on the next revision is now removed together with
                // its runtime configuration.
                if (scb.isMarkedForDeletionOnNextRevision()) {
                    if (runtime != null) {
                        runtime.markForDeletion();
                    }
                    scb.markForDeletion(true);
                    nMarkForDelete++;
                } else if (scb.getLastDeploymentStatus() == DeploymentStatus.DEPLOYABLE_DISABLED_DELETE ||
                        scb.getLastDeploymentStatus() == DeploymentStatus.DISABLED ||
                        (isDeployedWithTSM() && scb.getDeployedStatus() != DeployedStatus.STATUS_SUCCESS)) {
                    if (runtime != null) {
                        runtime.markForDeletion();
                    }
                }
            }
        }

        // Prune container runtime configurations
        {
            List configurations = getActiveDeploymentConfiguration().getContainerConfigurations();
            Iterator it = configurations.iterator();
            while (it.hasNext()) {
                MutableContainerConfiguration container = (MutableContainerConfiguration) it.next();
                MutableContainerRuntimeConfiguration runtime = (MutableContainerRuntimeConfiguration)
                        container.getContainerRuntimeConfiguration();
                // Same rules as for bindings, applied to container configurations.
                if (container.isMarkedForDeletionOnNextRevision()) {
                    if (runtime != null) {
                        runtime.markForDeletion();
                    }
                    container.markForDeletion(true);
                    nMarkForDelete++;
                } else {
                    int status = container.getLastDeploymentStatus();
                    if (status == DeploymentStatus.DEPLOYABLE_DISABLED_DELETE ||
                            status == DeploymentStatus.DISABLED ||
                            (isDeployedWithTSM() && container.getDeployedStatus() != DeployedStatus.STATUS_SUCCESS)) {
                        if (runtime != null) {
                            runtime.markForDeletion();
                        }
                    }
                }
            }
        }

        // Prune service runtime configurations
        {
            List configurations = getActiveDeploymentConfiguration().getServiceConfigurations();
            Iterator it = configurations.iterator();
            while (it.hasNext()) {
                MutableServiceConfiguration service = (MutableServiceConfiguration) it.next();
                MutableServiceRuntimeConfiguration runtime = (MutableServiceRuntimeConfiguration)
                        service.getServiceRuntimeConfiguration();
                // A service is removed for good only when marked and left with no bindings;
                // otherwise it stays.
                if (service.isMarkedForDeletionOnNextRevision() && service.getServiceContainerBindings().size() == 0) {
                    if (runtime != null) {
                        runtime.markForDeletion();
                    }
                    service.markForDeletion(true);
                    nMarkForDelete++;
                } else if ((service.getLastDeploymentStatus() == DeploymentStatus.DEPLOYABLE_DISABLED_DELETE ||
                        service.getLastDeploymentStatus() == DeploymentStatus.DISABLED ||
                        (isDeployedWithTSM() && service.getDeployedStatus() != DeployedStatus.STATUS_SUCCESS)) &&
                        runtime != null &&
                        runtime.getServiceContainerBindingRuntimeConfigurations().size() == 0) {
                    runtime.markForDeletion();
                }
            }
        }

        // If anything was deleted, capture the current state in the given revision.

        if (nMarkForDelete != 0) {
            MutableRevision apart = addRevision(DeploymentConfigurationRevisionImpl.class,
                    getActiveDeploymentConfiguration(), null);
            ((MutableDeploymentConfigurationRevision) newRevisionToUpdate).setInputStream(apart.getInputStream());
            apart.markForDeletion();
        }
    }


    /**
     * Stops bindings before a deploy or undeploy by walking the runtime configurations of the
     * current Deployment, i.e. what is running now. A binding with no recorded status counts as
     * IN_SYNC. The binding is stopped only when a console exists, its container software supports
     * remote management and its machine's agent is alive; stop failures are logged as warnings.
     */
    private void stopBindingsOnMachines(HawkConsoleBase base, Map statusForEachBinding, boolean isDeploy, int timeoutMillis, boolean stopInstance, boolean effective) {


        for (Iterator iter = getActiveDeployment().getServiceContainerBindingRuntimeConfigurations().iterator();
             iter.hasNext();) {

            ServiceContainerBindingRuntimeConfiguration configuration = (ServiceContainerBindingRuntimeConfiguration) iter.next();
            com.tibco.pof.admindomain.ServiceContainerBinding binding =
                    configuration.getServiceContainerBinding();
            OSProcess osProcess = binding.getOSProcess();
            Machine machine = null;
            if (osProcess != null) {
                machine = osProcess.getMachine();
            }


            if ((base != null) && (machine != null)) {
                machine.isAgentAlive();
            }

            ContainerSoftware containerSoftware = osProcess.getContainerSoftware();

            Object statusObj = statusForEachBinding.get(binding);

            // Bindings not recorded (disabled or missing from the configuration) are treated as
            // IN_SYNC.
            int lastStatusOfBindingBeforeDeploy = BINDING_STATUS_DEFAULT;

            if (statusObj != null) {
                lastStatusOfBindingBeforeDeploy = ((Integer) statusObj).intValue();
            }

            // On deploy, with stopping enabled a binding is skipped only when force redeploy is
            // off and it was IN_SYNC; e.g. previous status NEEDS_CONFIGURATION means it is
            // stopped. With stopping disabled, only bindings previously pending deletion are
            // stopped. Undeploy skips no binding at this check.
            if (isDeploy &&
                    (!stopInstance || !effective) &&
                    (!stopInstance || lastStatusOfBindingBeforeDeploy == BINDING_STATUS_DEFAULT) &&
                    (stopInstance || (lastStatusOfBindingBeforeDeploy != DeploymentStatus.DEPLOYABLE_DISABLED_DELETE && lastStatusOfBindingBeforeDeploy != DeploymentStatus.DEPLOYABLE_DELETE))) {

                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(),
                            "App " +
                                    getDeploymentName() +
                                    " calling " +
                                    (isDeploy ? "deploy" : "undeploy") +
                                    " skipped for machine " +
                                    machine.getName() +
                                    " since we are deploying and the previous status is not IN_SYNC, it is " +
                                    getActiveDeploymentConfiguration().getDisplayableDeployedStatus(lastStatusOfBindingBeforeDeploy,
                                            Locale.getDefault()),
                            null);
                }

                continue;
            }

            if (base != null) {
                if ((containerSoftware == null) ||
                        (!containerSoftware.isRemoteMgmtSupported())) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(),
                                "App " +
                                        getDeploymentName() +
                                        " calling " +
                                        (isDeploy ? "deploy" : "undeploy") +
                                        " skipped for machine " +
                                        machine.getName() +
                                        " since remote mgmt is not supported for " +
                                        containerSoftware, null);
                    }
                } else if (machine == null || !machine.isAgentAlive()) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(),
                                "App " +
                                        getDeploymentName() +
                                        " calling " +
                                        (isDeploy ? "deploy" : "undeploy") +
                                        " skipped for machine " +
                                        machine.getName() +
                                        " since Hawk microagent is not running.", null);
                    }
                } else {
                    try {
                        // If anything having stopping goes wrong, just tough it out.
                        binding.stop(timeoutMillis);

                    } catch (Throwable e) {
                        getLogger().debug("warnRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                    }
                }
            } else {

                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(),
                            "App " +
                                    getDeploymentName() +
                                    " calling " +
                                    (isDeploy ? "deploy" : "undeploy") +
                                    " skipped for machine " +
                                    machine.getName() +
                                    " since the HawkConsoleBase could not be allocated.", null);
                }
            }
        }
    }

    /**
     * Status assumed when none was recorded, and the state meaning nothing needs to be sent.
     */
    private static final int BINDING_STATUS_DEFAULT = DeploymentStatus.IN_SYNC;

    /**
     * Builds a status tree (application, machine, container, binding) and a per-machine list of
     * runtime configuration URIs to send. A binding is sent unless it is unchanged, i.e. force
     * redeploy off, deploying, and both it and its process IN_SYNC. The state is committed, agents
     * are called with that commit number, local changes are rolled back, and machine outcomes are
     * written onto the reloaded statuses.
     */
    private void applyBindingDeploymentStatuses(Map statusForEachBinding, MutableApplicationDeploymentStatus depStatus, Locale lc, HawkConsoleBase base, boolean isDeploy, InstrumentCollection ic) throws EntityInvalidSyntaxException {
		/*
         * create deployment status objects
		 */

        Map bindingsToMachines = new HashMap();

        // Process the container bindings in creation order or backwards.
        List bindings = getActiveDeploymentConfiguration().getServiceContainerBindings();
        if (!isDeploy) {
            // Undeploy walks the bindings in reverse list order.
            Collections.reverse(bindings);
        }

        for (Iterator iter = bindings.iterator(); iter.hasNext(); ) {

            com.tibco.pof.admindomain.ServiceContainerBinding binding =
                    (com.tibco.pof.admindomain.ServiceContainerBinding) iter.next();
            int old_status = BINDING_STATUS_DEFAULT;
            // Bindings missing from the map (disabled or not recorded) get no status and no
            // command.
            Integer oldStatus = (Integer) statusForEachBinding.get(binding);
            if (oldStatus != null) {
                old_status = oldStatus.intValue();
                if (old_status == DeploymentStatus.DISABLED) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(), "Binding " + binding + " is disabled - ignoring", null);
                    }
                    continue;
                }
            } else {
                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(), "Missing binding status code for binding: " + binding, null);
                }
                continue;
            }

            // Get or create a the deployment status object.
            Machine machine = binding.getOSProcess().getMachine();
            MutableMachineDeploymentStatus mds = null;

            List commandsForMachine = (List) bindingsToMachines.get(machine);
            // The first binding seen on a machine creates its machine status and command list; a
            // machine is marked down when the agent is not alive or no console exists.
            if (commandsForMachine == null) {

                mds = depStatus.addMachineDeploymentStatus(machine, lc);

                if (base != null) {
                    if (!base.isAgentAlive(machine.getName())) {
                        mds.setIsDown(true, lc);
                    }
                } else {
                    mds.setIsDown(true, lc);
                }

                commandsForMachine = new ArrayList();
                bindingsToMachines.put(machine, commandsForMachine);
            }
            // Read back from the application status so later bindings on the same machine share
            // the first binding's machine status.
            mds = (MutableMachineDeploymentStatus) depStatus.getMachineDeploymentStatus(machine);


            OSProcess osProcess = binding.getOSProcess();
            ServiceSoftware likeCS = binding.getServiceSoftware();
            // A binding without service software is skipped, although its machine status has
            // already been created.
            if (likeCS == null) {
                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(), "Cannot find ServiceSoftware for binding " + binding + " - ignoring", null);
                }
                continue;
            }

            ActionsPlugIn newActionPlugIn = null;

            int processDeploymentStatusCode = BINDING_STATUS_DEFAULT;
            Integer processDepoymentStatus = (Integer) statusForEachBinding.get(osProcess);

            // Without a recorded process status the binding gets no deployment status at all.
            if (processDepoymentStatus != null) {

                processDeploymentStatusCode = processDepoymentStatus.intValue();

                // a disabled process disables everything on it
                if (processDeploymentStatusCode == DeploymentStatus.DISABLED) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(), "Process " + osProcess + " isDisabled - ignoring", null);
                    }
                    continue;
                }
                ContainerSoftware containerSoftware = osProcess.getContainerSoftware();

                if (containerSoftware == null) {
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(), "Missing ContainerSoftware for " + osProcess, null);
                    }
                    continue;
                }

                // One container status per process is shared by all its bindings and takes the
                // process's previous status.
                MutableContainerDeploymentStatus localDeploymentStatus = (MutableContainerDeploymentStatus) mds.getContainerDeploymentStatus(binding.getOSProcess());
                if (localDeploymentStatus == null) {
                    localDeploymentStatus = mds.addContainerDeploymentStatus(binding.getOSProcess());
                }

                MutableServiceContainerBindingDeploymentStatus sds =
                        localDeploymentStatus.addServiceContainerBindingDeploymentStatus(binding);
                sds.setDeploymentStatus(old_status);
                localDeploymentStatus.setDeploymentStatus(processDeploymentStatusCode);

                try {
                    newActionPlugIn = null;
                    if (isDeploy) {
                        // Container and service actions plug-ins are chosen by class names from
                        // the software, with deploy or undeploy variants; a null plug-in marks the
                        // status as already called, since there is nothing to run.
                        newActionPlugIn = containerSoftware.getActionsPlugIn(osProcess, containerSoftware.getClientDeployActionsPlugInClassName());
                    } else {
                        newActionPlugIn = containerSoftware.getActionsPlugIn(osProcess, containerSoftware.getClientUndeployActionsPlugInClassName());
                    }

                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole",getLogCategory(), "Container actions plugin: " + newActionPlugIn, null);
                    }
                    if (newActionPlugIn != null) {

                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug("debugRole",getLogCategory(), "Container actions: " + Arrays.asList(newActionPlugIn.getActions()), null);
                        }

                        localDeploymentStatus.setActions(Arrays.asList(newActionPlugIn.getActions()));
                    } else {

                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug("debugRole",getLogCategory(), "No actions for container: " + osProcess, null);
                        }

                        localDeploymentStatus.setHasBeenCalled(true);
                    }
                } catch (Exception e) {
                    getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                }

                try {
                    newActionPlugIn = null;
                    if (isDeploy) {
                        newActionPlugIn = likeCS.getActionsPlugIn(binding, likeCS.getClientDeployActionsPlugInClassName());
                    } else {
                        newActionPlugIn = likeCS.getActionsPlugIn(binding, likeCS.getClientUndeployActionsPlugInClassName());
                    }
                    if (newActionPlugIn != null) {
                        sds.setActions(Arrays.asList(newActionPlugIn.getActions()));
                    } else {
                        sds.setHasBeenCalled(true);
                    }
                } catch (Exception e) {
                    getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                }

                // Example: deploying with force redeploy off, process IN_SYNC and binding IN_SYNC,
                // both statuses are marked called and no URI is sent to the machine.
                if ((!binding.isForceRedeploymentEnabled()) &&
                        isDeploy &&
                        (processDeploymentStatusCode == BINDING_STATUS_DEFAULT) &&
                        (old_status == BINDING_STATUS_DEFAULT)) {
                    sds.setHasBeenCalled(true);
                    localDeploymentStatus.setHasBeenCalled(true);
                } else {
                    ServiceContainerBindingRuntimeConfiguration runtimeConfiguration =
                            getActiveDeployment().getServiceContainerBindingRuntimeConfiguration(binding);
                    // A binding with no runtime configuration, or one still needing configuration
                    // or binding, is not sent.
                    if ((runtimeConfiguration != null) &&
                            (old_status != DeploymentStatus.NEEDS_CONFIGURATION) &&
                            (processDeploymentStatusCode != DeploymentStatus.NEEDS_CONFIGURATION) &&
                            (processDeploymentStatusCode != DeploymentStatus.NEEDS_BINDING)) {
                        commandsForMachine.add(runtimeConfiguration.getURI());
                    }
                }

            } else {
                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(), "Missing process status code for process: " + osProcess, null);
                }
            }
        }

		/*
         * commit what we have
		 */
        markConfigurationsForStorage();
        TimeTracker t = null;
        if (ic.isInstrumentEnabled("INTERVAL_DEPLOY_PRECOMMIT")) {
            t = ic.getTimeInstrument("INTERVAL_DEPLOY_PRECOMMIT").start(getDeploymentName());
        }
        int commitNum = 0;
        try {
            // Agents are told this commit number so they load exactly the state written here.
            commitNum = getMutableDomain().commit();
        } finally {
            if (t != null) {
                t.stop();
            }
        }

        Map commandMap = new HashMap();


        // Fills commandMap with each machine status and its outcome: null for success or nothing
        // to send, a Throwable for failure, or "" when no console exists.
        runMachineDeployThreads(bindingsToMachines, depStatus, base, isDeploy, commandMap, commitNum, ic);


		/*
         * forget our operations
		 */
        getMutableDomain().rollback();

        MutableApplicationDeploymentStatus tmp = (MutableApplicationDeploymentStatus)
                getMutableDomain().getEntityByURI(((Entity) depStatus).getURI());
        // When any child failed, the active configuration is marked for storage on the reloaded
        // entity so the second commit in runDeploy writes it.
        if (!tmp.haveChildrenCompletedSuccessfully()) {
            ApplicationConfiguration reloadedEntity = (ApplicationConfiguration)
                    getMutableDomain().getEntityByURI(getURI());
            ((MutableEntity) reloadedEntity.getActiveDeploymentConfiguration()).markForStorage();
        }

        for (Iterator iter = commandMap.keySet().iterator();
             iter.hasNext(); ) {
            MutableMachineDeploymentStatus key = (MutableMachineDeploymentStatus) iter.next();
            MutableMachineDeploymentStatus mut = (MutableMachineDeploymentStatus)
                    getMutableDomain().getEntityByURI(key.getURI());
            if (mut == null) {
                getLogger().debug("errorRole",getLogCategory(),"App " + getDeploymentName() + " could not reload machine deployment status", null);
                continue;
            }

            // Only statuses that have not been set already.
            if (!mut.hasBeenCalled()) {
                Object value = commandMap.get(mut);
                if (value == null) { // we did manage to talk to the agent
                    mut.setStatus(null);

                } else if (value instanceof Throwable) {
                    mut.setStatus((Throwable) value);

                } else if (value.equals("")) {
                    // this machine doesn't have an active Hawk console
                    mut.setHawkConsoleNotAvailable(true, lc);
                }
            }
        }
    }


    /**
     * Calls one machine's runtime agent with the runtime configuration URIs and the commit number,
     * then waits for the domain to see the commit the agent reports. It is either started as a
     * thread or run inline by runMachineDeployThreads, and its outcome is left in mThrowable.
     */
    private class DeployThread extends Thread {
        private boolean isDeploy;
        protected List mCCURI;
        protected int mCommitNumber;
        private Machine machine;
        private HawkConsoleBase base;
        private InstrumentCollection ic;
        /**
         * Null after run means success; otherwise holds the failure, which runMachineDeployThreads
         * copies into commandMap.
         */
        Throwable mThrowable = null;
        /**
         * The key under which the outcome is stored in commandMap.
         */
        MachineDeploymentStatus mMachineStatus;

        DeployThread(InstrumentCollection ic, HawkConsoleBase base, boolean isDeploy, int commitNumber, List containerConfigURIs, Machine machine, MachineDeploymentStatus mMachineStatus) {
            this.isDeploy = isDeploy;
            mCCURI = containerConfigURIs;
            mCommitNumber = commitNumber;
            this.machine = machine;
            this.base = base;
            this.ic = ic;
            this.mMachineStatus = mMachineStatus;
        }

        public void run() {
            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole", getLogCategory(),
                        "App " +
                                getDeploymentName() +
                                " calling " +
                                (isDeploy ? "deploy" : "undeploy") +
                                " to machine " +
                                machine.getName() +
                                " with uris " + mCCURI, null);
            }
            // Separate timer names for deploy and undeploy calls.
            String code = isDeploy ? "INTERVAL_HAWK_DEPLOY_METHOD"
                    : "INTERVAL_HAWK_UNDEPLOY_METHOD";


            TimeTracker t = null;
            if (ic.isInstrumentEnabled(code)) {
                t = ic.getTimeInstrument(code).start(getDeploymentName() + "->" + machine.getName() + "=>" + mCCURI);
            }


            try {
                NamedTabularData table = null;

                if (isDeploy) {
                    // Deploy goes through invokeDeployMethod, which prefers asyncDeploy when the
                    // agent offers it.
                    table = invokeDeployMethod(base, machine.getName(),
                            "TIBCORuntimeAgent", getDeployMethod(), getDeployArgs());
                } else {
                    table = invokeDeployMethod(base, machine.getName(),
                            "TIBCORuntimeAgent", "undeploy",
                            getUndeployArgs());
                }

                // A missing or non-Integer entry throws and is caught below as this machine's
                // failure.
                int num = ((Integer) table.get("Commit Number")).intValue();

                //wait for the commit to be received before continuing
                if (!AdministrationDomain.instance().waitForCommit(num, 300000)) {
                    mThrowable = new Exception("Failed to get notified of commit number " + num);
                }


            } catch (Throwable e) {
                if (Logger.getLogger().isRoleActive("errorRole")) {
                    Logger.getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
                }
                mThrowable = e;
            } finally {
                if (t != null) {
                    t.stop();
                }
            }

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole", getLogCategory(),
                        "App " +
                                getDeploymentName() +
                                " called " +
                                (isDeploy ? "deploy" : "undeploy") +
                                " to machine " +
                                machine.getName() +
                                " with uris " + mCCURI, null);
            }
        }

        /**
         * Name passed to invokeDeployMethod for the deploy call.
         */
        public String getDeployMethod() {
            return "deploy";
        }

        /**
         * Arguments are the URI list and the commit number; undeploy sends the same pair.
         */
        public NamedArray getDeployArgs() {
            return new NamedArray(new String[]{"ContainerConfigurationURI", "commitNum"},
                    new Object[]{mCCURI,
                            new Integer(mCommitNumber)});
        }

        public NamedArray getUndeployArgs() {
            return new NamedArray(new String[]{"ContainerConfigurationURI", "commitNum"},
                    new Object[]{mCCURI,
                            new Integer(mCommitNumber)});
        }
    }

    /**
     * Turns the machine/URI map into agent calls. Machines with no console get "" in commandMap,
     * machines marked down get no entry, and machines with an empty URI list get null. A
     * DeployThread is built for each remaining machine.
     */
    private void runMachineDeployThreads(Map bindingsToMachines, MutableApplicationDeploymentStatus depStatus, HawkConsoleBase agent, boolean isDeploy, Map commandMap, int commitNumber, InstrumentCollection ic) {


        List threads = new ArrayList();
        for (Iterator iter = bindingsToMachines.keySet().iterator(); iter.hasNext();) {
            Machine machine = (Machine) iter.next();
            MutableMachineDeploymentStatus mMach = (MutableMachineDeploymentStatus) depStatus.getMachineDeploymentStatus(machine);

            if (mMach == null) {
                getLogger().debug("warnRole", getLogCategory(),
                        "Missing MachineDeploymentStatus for Machine: " + machine, null);
                continue;
            }

            if (agent != null) {

                // machines that are down are skipped
                if (!mMach.getIsDown()) {
                    List containerConfigs = (List) bindingsToMachines.get(machine);

                    if (containerConfigs != null && containerConfigs.size() != 0) {
                        threads.add(new DeployThread(ic, agent, isDeploy, commitNumber, containerConfigs, machine, mMach));
                    } else {
                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug("debugRole", getLogCategory(),
                                    "App " +
                                            getDeploymentName() +
                                            " calling " +
                                            (isDeploy ? "deploy" : "undeploy") +
                                            " skipped for machine " +
                                            machine.getName() +
                                            " since there are no uris to be updated.", null);
                        }


                        commandMap.put(mMach, null);
                    }
                }
            } else {

                // this machine doesn't have an active Hawk console
                commandMap.put(mMach, "");
            }

        }

        // A SerialDeployment descriptor in the configured archive makes machines be called one
        // after another; if reading it fails, the error is logged and calls run in parallel.
        boolean isSerialDeployment = false;
        try {
            Object serialDeploymentDD = getActiveDeploymentConfiguration().getConfiguredApplicationArchive().getDeploymentDescriptorByName(SerialDeployment.DEPLOYMENT_DESCRIPTOR_TYPE, "SerialDeployment");
            if (serialDeploymentDD != null) {
                isSerialDeployment = true;
            }
        } catch (Throwable t) {
            Logger.getLogger().debug("errorRole",getLogCategory(),Logger.getExceptionStackTrace(t),null);
        }

        // A single machine is deployed on the calling thread; no new thread is started. Its
        // failure is copied into commandMap here.
        if (threads.size() == 1) {
            DeployThread dt = (DeployThread) threads.get(0);
            dt.run();
            if (dt.mThrowable != null) {
                commandMap.put(dt.mMachineStatus, dt.mThrowable);
            }
        } else {

            // Serial mode runs each thread's run() inline in list order; otherwise all threads are
            // started here and joined below.
            for (Iterator iter = threads.iterator(); iter.hasNext();) {
                DeployThread thread = (DeployThread) iter.next();
                if (isSerialDeployment) {
                    MachineDeploymentStatus mt = thread.mMachineStatus;
                    thread.run();
                    if (thread.mThrowable != null) {
                        commandMap.put(mt, thread.mThrowable);
                    }
                } else {
                    thread.start();
                }
            }
        }

        // Joining a thread that was never started returns at once, so the single inline case just
        // records the same failure again.
        if (!isSerialDeployment) {
            for (Iterator iter = threads.iterator(); iter.hasNext();) {
                DeployThread thread = (DeployThread) iter.next();
                MachineDeploymentStatus mt = thread.mMachineStatus;
                try {
                    thread.join();
                    if (thread.mThrowable != null) {
                        commandMap.put(mt, thread.mThrowable);
                    }

                } catch (InterruptedException e) {
                    // An interrupted wait is recorded as that machine's failure.
                    commandMap.put(mt, e);

                }
            }
        }
    }

    /**
     * Passes no console, so recordBindingStatuses uses the domain's.
     */
    public void undeploy(int timeoutMillis) {
        try {
            undeploy(timeoutMillis, null);
        } catch (EntityInvalidSyntaxException eise) {

        }
    }


    /**
     * Uses -1 as the timeout.
     */
    public void undeploy() {
        undeploy(-1);
    }

    public void undeploy(HawkConsoleBase hawkConsole) throws EntityInvalidSyntaxException,
            MicroAgentException, HawkConsoleException {
        // Uses 0 as the stop timeout with the given console.
        undeploy(0, hawkConsole);
    }

    /**
     * Entry point for undeploy: runDeploy with no description and isDeploy false. Success is not
     * audited; an IOException is audited as a failure and rethrown as EntityStoreException.
     */
    public void undeploy(int timeoutMillis, HawkConsoleBase base) throws EntityInvalidSyntaxException {
        InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();

        TimeTracker t = null;
        if (ic.isInstrumentEnabled("INTERVAL_UNDEPLOY")) {
            t = ic.getTimeInstrument("INTERVAL_UNDEPLOY").start(getDeploymentName());
        }
        try {
            runDeploy(null, timeoutMillis, base, false);
        } catch (IOException e) {
            logEvent("Undeploying application "+this.getName(),getDomain().getDefaultAuthenticationContext().getUserName(),false);
            throw new EntityStoreException(getLogCategory(), e);
        } finally {
            if (t != null) {
                t.stop();
            }
        }


    }

    public Deployment getActiveDeployment() {


        Deployment retVal = null;

        // The cached URI is tried first; any failure resolving it falls through to the lookup by
        // name.
        if (mtActiveDeploymentURI != null) {
            try {
                retVal = (Deployment) getDomain().getChildByURI(mtActiveDeploymentURI);
            } catch (Exception e) {
                retVal = null;
            }
        }

        if (null == retVal) {
            // The Deployment is the domain child named by this entity's ID, as created in
            // setActiveDeploymentConfiguration.
            retVal = (Deployment) getDomain().getChildByName(Deployment.class, getID());
            if (null != retVal) {
                mtActiveDeploymentURI = retVal.getURI();
            }
        }

        return retVal;
    }

    /**
     * The active revision is the last in the list; null when there are none.
     */
    public DeploymentConfigurationRevision getActiveDeploymentConfigurationRevision() {
        List list = getRevisions();
        if ((list == null) || (list.size() == 0)) {
            return null;
        }

        return (DeploymentConfigurationRevision) list.get(list.size() - 1);
    }


    public List getDeploymentConfigurationRevisions() {
        return getRevisions();
    }

    public boolean isDeployedWithTSM() {

        // Only the domain's admin server application returns false; every other application uses
        // the TSM path.
        if (((AdminDomain)getDomain()).getAdminServerApplicationConfiguration().equals(this)) {
            return false;
        }
        return true;

    }

    /**
     * Returns the active deployment configuration's name and caches it once non-null. Throws
     * EntityStoreException when there is no active configuration, even though the name check in
     * ensureRepoInstanceNameIsUnique calls it.
     */
    public String getRepoInstanceName() {
        if (mtRepoInstanceName != null) {
            return mtRepoInstanceName;
        }

        DeploymentConfiguration config = ApplicationConfigurationImpl.this.getActiveDeploymentConfiguration();

        String name = null;
        if (null != config) {
            name = config.getName();
            if (null != name) {
                mtRepoInstanceName = name;
            }
        } else {
            throw new EntityStoreException(getLogCategory(), new Exception("DeploymentConfiguration not found."));
        }
        return name;

    }

    public String getFullName() {
        // Joins folder path and name with "." using the RV subject escaping, without quoting.
        return getFullName(".", new RVSubjectElementEscapeHandler(), false);
    }

    /**
     * All stored archive children, including ones that fail to parse.
     */
    public List getApplicationArchives() {
        return getChildren(FileContent.class);
    }

    public FileContent getApplicationArchiveByID(String strID) {
        return (FileContent) getChildByID(FileContent.class, strID);
    }

    /**
     * Reads the stream fully into memory once and builds two ByteArrayInputStreams over the same
     * buffer: one is parsed into an ApplicationArchive, the other is stored as content. Plug-in
     * and repository errors become EntityStoreException.
     */
    public MutableFileContent addUploadedApplicationArchive(InputStream inputstream) throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {
        try {

            SingleThreadedByteArrayOutputStream baos =
                    ApplicationArchiveFactory.getOutputStream(inputstream);

            return addUploadedApplicationArchiveInternal((MutableApplicationArchive)
                            ApplicationArchiveFactory.getApplicationArchive(new ByteArrayInputStream(
                                    baos.toByteArrayNoCopy(),
                                    0,
                                    baos.getCount())),
                    new ByteArrayInputStream(baos.toByteArrayNoCopy(),
                            0,
                            baos.getCount()));


        } catch (PluginException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (ObjectRepoException e) {
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    /**
     * Serialises the archive into memory and stores those bytes alongside the archive; repository,
     * plug-in and missing-method errors become EntityStoreException.
     */
    public void addUploadedApplicationArchive(ApplicationArchive applicationArchive) throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {

        SingleThreadedByteArrayOutputStream baos =
                new SingleThreadedByteArrayOutputStream();
        try {
            ((MutableApplicationArchive) applicationArchive).save(baos);

            baos.close();

            addUploadedApplicationArchiveInternal(applicationArchive,
                    new ByteArrayInputStream(baos.toByteArrayNoCopy(),
                            0,
                            baos.getCount()));

        } catch (ObjectRepoException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (PluginException e) {
            throw new EntityStoreException(getLogCategory(), e);
        } catch (NoSuchMethodException e) {
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    /**
     * Stores the archive as is with the caller's stream, without re-reading it.
     */
    public void addUploadedApplicationArchive(ApplicationArchive archive, InputStream inputStream) throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException, ObjectRepoException, PluginException {
        addUploadedApplicationArchiveInternal(archive, inputStream);
    }

    /**
     * Names the active configuration after the archive. With domain "Prod" and archive "Orders", a
     * normal application gets the escaped form of "Prod-Orders" and the admin server application
     * just the escaped "Orders"; setUniqueName then adjusts the name if it clashes.
     */
    public void setDefaultRepoInstanceName(ApplicationArchive archive) {
        // By default, set the repo instance name to a unique
        // concatenation of domain name, app name.
        if (this.equals(
                ((AdminDomain) this.getDomain()).
                        getAdminServerApplicationConfiguration())) {
            RepoInstanceNameEscapeHandler escaper =
                    new RepoInstanceNameEscapeHandler();
            ((MutableDeploymentConfiguration) this.getActiveDeploymentConfiguration()).setName(escaper.escape(archive.getName()));
        } else {
            String nameToUse = getDomain().getName() +
                    "-" + archive.getName();
            RepoInstanceNameEscapeHandler escaper =
                    new RepoInstanceNameEscapeHandler();
            ((MutableDeploymentConfiguration) this.getActiveDeploymentConfiguration()).setName(escaper.escape(nameToUse));
        }

        ((MutableDeploymentConfiguration)
                getActiveDeploymentConfiguration()).setUniqueName();
    }

    /**
     * Stores an uploaded archive and merges it into the active configuration. The first upload,
     * while no repo instance name was set, renames the application after the archive, unique in
     * its folder. Content children are numbered after the last one: with "3" last the new child is
     * "4". The configured archive is created when missing and merged using the previously uploaded
     * archive as a base.
     */
    public MutableFileContent addUploadedApplicationArchiveInternal(ApplicationArchive archive, InputStream inputstream) throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException, ObjectRepoException, PluginException {

        markForStorage();

        if ((getApplicationArchives().size() == 0) &&
                (!mRepoInstanceNameSet)) {
            setName(archive.getName());

            setUniqueName(getParentFolder().getApplicationConfigurations());

            setDefaultRepoInstanceName(archive);
        }

        List uploaded = getApplicationArchives();
        int count = 1;
        if (uploaded != null && uploaded.size() > 0) {
            FileContent dset = (FileContent) uploaded.get(uploaded.size() - 1);
            // The last child's name must parse as a number, or this throws NumberFormatException.
            count = new Integer(dset.getName()).intValue() + 1;
        }
        MutableFileContent content = (MutableFileContent) addChild(DefaultFileContent.class, String.valueOf(count));
        content.setInputStream(inputstream);

        UploadedApplicationArchiveCache.getCachedUploadedApplicationArchive(content);

        // First, do the stuff that is needed to keep a reference to the uploaded file.
        MutableDeploymentConfiguration deploymentConfiguration =
                getMutableActiveDeploymentConfiguration();
        DeploymentConfigurationImpl deploymentConfigurationImpl =
                (DeploymentConfigurationImpl) deploymentConfiguration;

        // A new configuration has no previous upload, so the merge runs with no base.
        MutableApplicationArchive previous = null;
        if (!deploymentConfigurationImpl.isNew()) {
            previous = (MutableApplicationArchive)
                    deploymentConfigurationImpl.getUploadedApplicationArchive();
        }

        // The configuration references the new content before the configured archive is read or
        // built.
        deploymentConfigurationImpl.setApplicationArchive(content);

        // Get the configured archive, or create a new one if there is none.
        MutableApplicationArchive configuredArchive =
                deploymentConfigurationImpl.getMutableConfiguredApplicationArchive();
        if (configuredArchive == null) {
            // A missing configured archive is created with the archive's name, using the active
            // configuration as its file factory provider.
            configuredArchive = (MutableApplicationArchive)
                    (ApplicationArchiveFactory.newApplicationArchive(
                            archive.getName(),
                            (VFileFactoryProvider)
                                    getMutableActiveDeploymentConfiguration()
                    ));
            deploymentConfigurationImpl.setConfiguredApplicationArchiveInternal(configuredArchive);
        }
        synchronizeApplicationArchiveWithDeploymentConfiguration(configuredArchive,
                (MutableApplicationArchive) archive,
                previous);
        return content;
    }

    /**
     * Merges a new upload into the configured archive using the previous upload as a base.
     * Metadata is taken from the new archive and descriptor files are copied three-way. Each
     * service archive gets a service configuration (created or unmarked from deletion) and a
     * configured service archive. Services absent from the new archive are marked for deletion,
     * and invalid bindings of the rest are removed.
     */
    void synchronizeApplicationArchiveWithDeploymentConfiguration(MutableApplicationArchive mine,
                                                                  MutableApplicationArchive newArchive,
                                                                  MutableApplicationArchive previous)
            throws IOException, SAXException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException,
            XmlAtomicValueCastException, ObjectRepoException {

        mine.setDescription(newArchive.getDescription());
        mine.setOwner(newArchive.getOwner());
        mine.setVersion(newArchive.getVersion());
        mine.setCreationDate(newArchive.getCreationDate());
        // The previous upload lets merge tell what changed between uploads.
        mine.merge(newArchive, previous);

        VFileFactory previousFactory = null;

        if (previous != null) {
            if (previous.getVFileFactory() != null) {
                previousFactory = previous.getVFileFactory();
            }
        }
        // Two 2048-byte scratch buffers are shared by every copyArchiveEntry call in this merge.
        byte bytes[] = new byte[2048];
        byte alt[] = new byte[2048];

        copyArchiveEntry("META-INF/application.xml", mine.getVFileFactory(),
                previousFactory,
                newArchive.getVFileFactory(),
                bytes, alt);

        Map processedNames = new HashMap();
        List serviceArchives = newArchive.getServiceArchives();
        Iterator it = serviceArchives.iterator();
        while (it.hasNext()) {
            ServiceArchive service = (ServiceArchive) it.next();
            String name = service.getName();
            // Recorded names decide below which service configurations survive.
            processedNames.put(name, null);

            MutableServiceConfiguration config =
                    getMutableActiveDeploymentConfiguration().getMutableServiceConfigurationByName(name);

            ServiceArchive serviceArchiveToStartFrom = null;
            if (previous != null) {
                serviceArchiveToStartFrom =
                        (ServiceArchive) previous.getServiceArchiveByName(name);
            }

            VFileFactory serviceArchiveToStartFromVFileFactory = null;
            if (serviceArchiveToStartFrom != null) {
                serviceArchiveToStartFromVFileFactory =
                        serviceArchiveToStartFrom.getVFileFactory();
            }

            MutableServiceArchive coart = null;
            if (config == null) {
                config = getMutableActiveDeploymentConfiguration().addServiceConfiguration();
                config.setName(name);
            } else {
                config.markForStorage();
                // An existing configuration that was pending deletion is kept again because the
                // new archive contains its service.
                config.unMarkForDeletionOnNextRevision();
            }

            coart = config.getMutableConfiguredServiceArchive();

            if (coart == null) {
                coart = (MutableServiceArchive) mine.addServiceArchive(name);
            }

            coart.setDescription(service.getDescription());
            coart.setOwner(service.getOwner());
            coart.setVersion(service.getVersion());
            coart.setCreationDate(service.getCreationDate());
            coart.merge(service);

            copyArchiveEntry("WEB-INF/web.xml", coart.getVFileFactory(),
                    serviceArchiveToStartFromVFileFactory,
                    service.getVFileFactory(),
                    bytes, alt);

            copyArchiveEntry("WEB-INF/portlet.xml", coart.getVFileFactory(),
                    serviceArchiveToStartFromVFileFactory,
                    service.getVFileFactory(),
                    bytes, alt);

            copyArchiveEntry("TIBCOEma.xml", coart.getVFileFactory(),
                    serviceArchiveToStartFromVFileFactory,
                    service.getVFileFactory(),
                    bytes, alt);

        }

        // Services missing from the new archive are marked for deletion.
        Iterator configs = getMutableActiveDeploymentConfiguration().getServiceConfigurations().iterator();
        while (configs.hasNext()) {
            MutableServiceConfiguration mc = (MutableServiceConfiguration) configs.next();
            if (!processedNames.containsKey(mc.getName())) {
                mc.markForDeletion();
            } else {
                for (Iterator binds = mc.getServiceContainerBindings().
                        iterator(); binds.hasNext();) {
                    MutableServiceContainerBinding binding = (MutableServiceContainerBinding)
                            binds.next();
                    // Bindings of kept services that no longer validate are removed.
                    if (!binding.isValid()) {
                        binding.markForDeletion();
                    }
                }
            }
        }

        getMutableActiveDeploymentConfiguration().setConfiguredApplicationArchive(mine);
    }


    /**
     * Three-way copy of one entry. No target factory: nothing happens. No new factory: the
     * target's entry is deleted. A directory in the new archive is skipped. If the previous and
     * new uploads hold the same file, the target keeps its own, possibly edited, copy. Otherwise
     * the target gets the new file, or loses it when the new archive lacks it.
     */
    private void copyArchiveEntry(String name, VFileFactory originVFileFactory, VFileFactory previousVFileFactory, VFileFactory newarchiveVFileFactory, byte[] bytes, byte[] alt)
            throws ObjectRepoException, IOException {

        if (originVFileFactory == null) {
            return;
        }

        if (newarchiveVFileFactory == null) {
            if (originVFileFactory.exists(name)) {
                originVFileFactory.delete(name);
            }
            return;
        }

        VFile toStartFrom = null;
        if (previousVFileFactory != null) {
            toStartFrom = previousVFileFactory.get(name);
        }

        VFile newArchive = newarchiveVFileFactory.get(name);
        if (newArchive instanceof VFileDirectory) {
            return;
        }

        // Compared with the scratch buffers; with no previous upload the files differ unless the
        // new one is also missing, so the new copy replaces the target's.
        if (!ApplicationArchiveFactory.equals(toStartFrom, newArchive, bytes, alt)) {
            if (originVFileFactory.exists(name)) {
                originVFileFactory.delete(name);
            }
            if (newArchive != null) {
                VFileStream vstream = (VFileStream) originVFileFactory.create(name, true);
                vstream.update(((VFileStream) newArchive).getInputStream());
            }
        }
    }

    public MutableFileContent getMutableApplicationArchiveByID(String strID) {
        return (MutableFileContent) this.getApplicationArchiveByID(strID);
    }

    /**
     * Computes the full name from the parent folder's full name and this name.
     */
    public String getFullName(String separator, EscapeHandler escaper, boolean quote) {
        // Builds the parent's full name, the separator and the escaped name; e.g. parent
        // "Apps.Sales", name "Orders" and "." give "Apps.Sales.Orders". A null parent path yields
        // the name alone.
        StringBuffer sb = new StringBuffer();
        ApplicationConfigurationFolder parent = getParentFolder();
        String parPath = parent.getFullName(separator, escaper, quote);
        if (parPath != null) {
            sb.append(parPath);
            sb.append(separator);
        }

        if (escaper != null) {
            sb.append(escaper.escape(getName()));
        } else {
            sb.append(getName());
        }

        return sb.toString();
    }

    /**
     * Removes every container configuration of the active configuration that runs on the given
     * machine.
     */
    public void removeMachine(Machine machine) {
        List containers = getActiveDeploymentConfiguration().getContainerConfigurations();
        for (Iterator iter = containers.iterator();
             iter.hasNext();) {
            ContainerConfiguration container = (ContainerConfiguration) iter.next();
            if (container.getMachine().equals(machine)) {
                ((MutableDeploymentConfiguration) getActiveDeploymentConfiguration()).removeContainerConfiguration(container);
            }
        }
    }

    /**
     * Same as removeMachine but by product; without an active configuration it does nothing.
     */
    public void removeProduct(Product product) {
        DeploymentConfiguration config = getActiveDeploymentConfiguration();
        if (null == config) {
            return;
        }
        List containers = config.getContainerConfigurations();
        for (Iterator iter = containers.iterator();
             iter.hasNext();) {
            ContainerConfiguration container = (ContainerConfiguration) iter.next();
            if (container.getProduct().equals(product)) {
                ((MutableDeploymentConfiguration) config).removeContainerConfiguration(container);
            }
        }
    }

    /**
     * True only when the Deployment exists and its active status belongs to a deploy, not an
     * undeploy.
     */
    public boolean isDeployed() {
        Deployment activeDep = getActiveDeployment();
        if (activeDep == null) {
            return false;
        } else {
            ApplicationDeploymentStatus msg = activeDep.getActiveApplicationDeploymentStatus();

            if (msg == null) {
                return false;
            } else if (msg.getIsUndeploy()) {
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * The active Deployment URI cache is kept; only the repo and deployment name caches are reset.
     */
    public void clearRepoInstanceNameCache() {
        mtDeploymentName = null;
        mtRepoInstanceName = null;
    }

    public void markForDeletion() {
        DeploymentConfigurationRevision active = getActiveDeploymentConfigurationRevision();
        if (active != null) {
            active.getDeploymentConfiguration();
        }

        // The application leaves its folder before the superclass marks it, so the folder no
        // longer lists it.
        MutableApplicationConfigurationFolder folder = (MutableApplicationConfigurationFolder) getParentFolder();
        if (folder != null) {
            folder.removeApplicationConfiguration(this);
        }
        super.markForDeletion();
    }

    /**
     * Removal is refused while the application is deployed (POF-12090); otherwise its Deployment
     * is removed too.
     */
    public void onRemove(Entity parent) throws EntityInvalidSyntaxException, EntityLockedException {
        super.onRemove(parent);
        if (isDeployed()) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12090", new Object[]{"\"" + getName() + "\"", this});
        }

        // mark active deployment for deletion
        MutableDeployment deployment = this.getMutableActiveDeployment();
        if (null != deployment) {
            deployment.markForDeletion();
        }
    }

    protected void
    setUniqueName(Collection existing) {
        super.setUniqueName(existing);
    }

    /**
     * Strips the escaped domain prefix from the repo instance name: in domain "Prod",
     * "Prod-Orders" becomes "Orders" and "Other" stays "Other". The result is cached until
     * clearRepoInstanceNameCache.
     */
    public String getDeploymentName() {

        // cached after the first computation
        if (mtDeploymentName != null) {
            return mtDeploymentName;
        }

        // compute deployment name (assume a repo instance name exists)
        String name = null;
        RepoInstanceNameEscapeHandler escaper = new RepoInstanceNameEscapeHandler();
        String domainName = escaper.escape(getDomain().getName());
        if (!getRepoInstanceName().startsWith(domainName + '-')) {
            name = getRepoInstanceName();
        } else {
            name = getRepoInstanceName().substring(domainName.length() + 1);
        }

        if (null != name) {
            mtDeploymentName = name;
        }

        return name;
    }

    public boolean getStartAfterDeploy() {
        return mStartAfterDeploy;
    }

    /**
     * Storage is flagged only when the value actually changes.
     */
    public void setStartAfterDeploy(boolean bStart) {
        if (mStartAfterDeploy != bStart) {
            markForStorage();
        }
        mStartAfterDeploy = bStart;
    }

    /**
     * Runs every ear-loading plug-in of the administrator model on the archive and returns their
     * Throwables; one failure does not stop the others. Without a model it throws
     * RuntimeException.
     */
    public List executeEarPlugins(MutableApplicationArchive applicationArchive) {
        List errors = new ArrayList();
        AdministratorModel model = ConsoleFactory.getAdministratorModel((AdminDomain) getDomain());
        if (model == null) {
            throw new RuntimeException("Cannot retrieve the model from the domain.");
        }
        List plugIns = model.getEarLoadingPlugIns();
        Iterator iter = plugIns.iterator();
        while (iter.hasNext()) {
            EarLoadingPlugIn next = (EarLoadingPlugIn) iter.next();
            try {
                next.onLoad(applicationArchive, this);
            } catch (Throwable t) {
                Logger.getLogger().debug("errorRole","Administrator",Logger.getExceptionStackTrace(t),null);
                errors.add(t);
            }
        }
        return errors;
    }


    private Map groupMachinesByTraVersion() {
        // get the machine version.
        if (((AdminDomain)getDomain()).getHawkConsoleBase() == null) {
            throw new IllegalArgumentException(
                    "Must set HawkConsoleBase in Domain before calling OSProcess.getRunningState method.");
        }

        Map groupedMachines = new HashMap();

        DeploymentConfiguration pDepConfig = getActiveDeploymentConfiguration();
        Iterator it = pDepConfig.getServiceContainerBindings().iterator();

        while (it.hasNext()) {
            com.tibco.pof.admindomain.ServiceContainerBinding binding =
                    (com.tibco.pof.admindomain.ServiceContainerBinding) it.next();

            OSProcess process = binding.getOSProcess();
            Machine machine = process.getMachine();

            if (machine != null) {
                machine.isAgentAlive();
                String traVersion = "5.1.2.0";
                try {
                    traVersion = machine.getTRAVersion();
                } catch (Exception e) {
                    //ignore
                }
                String versionKey = VersionNumber.getVersionNumber(
                        VersionNumber.setElementVersionNumber(VersionNumber.getVersionNumber(traVersion), 3, 0));

                List group = (List) groupedMachines.get(versionKey);
                if (group == null) {
                    group = new ArrayList();
                    groupedMachines.put(versionKey, group);
                }
                group.add(machine.getName());
            }
        }
        return groupedMachines;
    }

    /**
     * Delegates to the superclass.
     */
    public void markForStorage() {
        super.markForStorage();
    }

    /**
     * Stored as "true" or "false" in the entity properties.
     */
    public void setSkipStoppingInstance(boolean value) {
        setProperty(SKIP_STOPPING_INSTANCE_PROPERTY,
                String.valueOf(value));
    }

    /**
     * Missing means false; any value other than "true" in any letter case also gives false.
     */
    public boolean isSkipStoppingInstanceEnabled() {
        String value = getProperty(SKIP_STOPPING_INSTANCE_PROPERTY);
        if (value == null) {
            return false;
        }
        return Boolean.valueOf(value).booleanValue();
    }

    protected void setDeployTimeout(int value) {
        mDeployTimeout = value;
    }

    /**
     * Resolved once and cached: property "900" gives 900, while a missing, unparsable or
     * non-positive value, e.g. "abc" or "-5", gives 600.
     */
    protected int getDeployTimeout() {
        if (mDeployTimeout == 0) {
            try {
                mDeployTimeout = Integer.parseInt(System.getProperty(DEPLOY_TIMEOUT_PROPERTY));
            } catch (Exception e) {
            }
            if (mDeployTimeout <= 0) {
                mDeployTimeout = DEFAULT_DEPLOY_TIMEOUT;
            }
        }
        return mDeployTimeout;
    }

    /**
     * Uses the asynchronous variant with the deploy timeout when the agent offers asyncDeploy or
     * asyncUndeploy; otherwise calls the named method synchronously without a timeout.
     */
    private NamedTabularData invokeDeployMethod(HawkConsoleBase base,
                                                String machine,
                                                String agent,
                                                String name,
                                                NamedArray args)
            throws MicroAgentException, HawkConsoleException {

        if ("deploy".equals(name) && base.hasMethod(machine, agent, "asyncDeploy")) {
            return base.asyncInvokeHawkMethod(machine,
                    agent,
                    "asyncDeploy",
                    args,
                    getDeployTimeout());
        }
        if ("undeploy".equals(name) && base.hasMethod(machine, agent, "asyncUndeploy")) {
            return base.asyncInvokeHawkMethod(machine,
                    agent,
                    "asyncUndeploy",
                    args,
                    getDeployTimeout());
        }
        return base.invokeHawkMethod(machine,
                agent,
                name,
                args);
    }

    /**
     * Stored as text in the entity properties and flagged for storage.
     */
    public void setMaxDeploymentRevision(int revision) {
        setProperty(MAX_REVISION_PROPERTY, "" + revision);
        markForStorage();
    }

    /**
     * Reads the limit from the entity property; an unparsable value gives -1 without looking
     * further. Without the property, the domain's AdministrationDomain.properties file is read,
     * and a missing file or value also gives -1, which disables truncation.
     */
    public int getMaxDeploymentRevision() {
        int revisionMax = -1;
        String revisionMaxString = getProperty(MAX_REVISION_PROPERTY);
        if (revisionMaxString != null && revisionMaxString.length() != 0) {
            try {
                revisionMax = Integer.parseInt(revisionMaxString);
            } catch (Exception e) {
            }
        } else {
            String maxString = null;
            try {

                Properties p = new Properties();
                String filePath = SystemEnvironment.getDomainHome(getDomain().getName()) + "/" +
                        "AdministrationDomain.properties";

                File f = new File(filePath);

                p.load(new FileInputStream(f));
                maxString = p.getProperty(MAX_REVISION_PROPERTY);
            } catch (IOException e) {
                getLogger().debug("errorRole", "Entity", Logger.getExceptionStackTrace(e),null);
            }
            int revisionMaxDomain = -1;

            if (maxString != null && maxString.length() != 0) {
                try {
                    revisionMaxDomain = Integer.parseInt(maxString);
                } catch (Exception e) {
                }
            }
            revisionMax = revisionMaxDomain;
        }

        return revisionMax;
    }


    /**
     * Keeps the newest statuses and deletes older ones together with their revisions. Example with
     * limit 3 and statuses for revisions 10, 9, 8, 7 and 6: the threshold is 10 - 3 = 7, so the
     * statuses at positions 3 and 4 (revisions 7 and 6) are removed.
     */
    private void removeOldDeploymentStatuses(int truncationThreshold) {
        int retained = truncationThreshold;
        MutableDeployment mDep = (MutableDeployment) getActiveDeployment();
        List<MutableApplicationDeploymentStatus> statuses =
                (List<MutableApplicationDeploymentStatus>) mDep.getApplicationDeploymentStatuses();
        if (statuses == null || statuses.size() == 0) {
            return;
        }
        // With no more statuses than the limit nothing is removed.
        if (retained >= statuses.size()) {
            return;
        }


        // newest first
        Collections.sort(statuses, new Comparator<ApplicationDeploymentStatus>() {
            public int compare(ApplicationDeploymentStatus o1, ApplicationDeploymentStatus o2) {
                // The long difference is reduced to its sign because casting it to int could
                // overflow and flip the order.
                return signum(o2.getStatusCreationTime().getTime() -
                        o1.getStatusCreationTime().getTime());
            }

            public int signum(long value) {
                if (value > 0) return 1;
                if (value < 0) return -1;
                return 0;
            }
        }
        );

        Vector cleanNeedRevisions = new Vector();

        // Only statuses past the retained count whose revision is at or below this number are
        // removed.
        int firstDeleteRevisionNum =
                statuses.get(0).getDeploymentConfigurationRevision().getRevisionNumber()
                        - retained;
        //clear statuses
        for (int i = retained; i < statuses.size(); i++) {

            MutableApplicationDeploymentStatus cur =
                    statuses.get(i);
            MutableDeploymentConfigurationRevision revision = (MutableDeploymentConfigurationRevision)
                    cur.getDeploymentConfigurationRevision();
            if (revision.getRevisionNumber() <= firstDeleteRevisionNum) {

                this.removeChild
                        ((DeploymentConfigurationRevisionImpl) revision);
                mDep.removeApplicationDeploymentStatus(cur);
                ((MutableEntity) cur).markForDeletion();
                // Several statuses can share a revision; each revision is collected once and
                // marked for deletion after the loop.
                if (!cleanNeedRevisions.contains(revision)) {
                    cleanNeedRevisions.add(revision);
                }


            }

        }

        try {
            for (int j = 0; j < cleanNeedRevisions.size(); j++) {
                ((MutableDeploymentConfigurationRevision) cleanNeedRevisions.get(j)).markForDeletion();
            }
        } catch (Exception e) {
            getLogger().debug("errorRole",this.getLogCategory(),Logger.getExceptionStackTrace(e),null);
        }
    }

    public void truncateDeploymentRevision() {
        int limit = getMaxDeploymentRevision();

        // A limit below 1, such as the -1 from no setting, keeps all history.
        if (limit < 1) return;

        removeOldDeploymentStatuses(limit);

        truncateArchives(limit);

    }


    /**
     * Removes stored application archives beyond the n most recent, except those
     * referenced by a deployment configuration revision.
     *
     * @param n Number of archives to keep
     */

    private void truncateArchives(int n) {
        // if nothing to keep
        if (n < 1) return;

        // if there's no history, there's nothing to delete
        List stored = getApplicationArchives();
        // Nothing stored means nothing to delete.
        if (stored == null) return;

        // if we don't have that much history, there's nothing to delete
        if (stored.size() < n) return;


        List<DeploymentConfigurationRevision> revs;
        revs = getRevisions();

        if (revs == null) return;

        Vector retainedTARIDs = new Vector();

        // Collects the ID of the archive referenced by each revision's configuration; those
        // archives are never deleted. A revision that fails to resolve is logged and skipped.
        for (int i = 0; i < revs.size(); i++) {
            DeploymentConfigurationRevision cur = revs.get(i);

            try {

                cur.getDeploymentConfiguration().getUploadedApplicationArchive();

                DeploymentConfigurationImpl depCon = (DeploymentConfigurationImpl) cur.getDeploymentConfiguration();

                FileContent content = (FileContent) depCon.getReference(FileContent.class);
                retainedTARIDs.add(content.getID());
            } catch (Exception e) {
                getLogger().debug("errorRole",this.getLogCategory(),Logger.getExceptionStackTrace(e),null);
            }
        }

        //Sort the archives by timestamp, newest first
        Collections.sort(stored, new Comparator<FileContent>() {
            public int compare(FileContent o1, FileContent o2) {
                // Newest first by last-modified time; the sign avoids overflow when casting the
                // long difference.
                return signum(o2.getLastModified() - o1.getLastModified());
            }

            public int signum(long value) {
                if (value > 0) return 1;
                if (value < 0) return -1;
                return 0;
            }
        }
        );


        // Example with n 2 and five archives where a revision references the oldest: the archives
        // at positions 2 and 3 are deleted and the referenced one at position 4 stays.
        for (int i = n; i < stored.size(); i++) {

            if (!retainedTARIDs.contains(((FileContent) stored.get(i)).getID())) {


                try {
                    this.removeChild((FileContent) stored.get(i));
                    ((MutableFileContent) stored.get(i)).markForDeletion();

                } catch (Exception e) {
                    getLogger().debug("errorRole",this.getLogCategory(),Logger.getExceptionStackTrace(e),null);
                }
            }


        }
    }


    /**
     * Builds a slash path from folder names below the root: the folder with no parent is left out,
     * so root, "Sales" and "Orders" give "Sales/Orders".
     */
    public String getPathToApplication() {

        StringBuffer sb = new StringBuffer();
        sb.append(getName());

        ApplicationConfigurationFolder folder = this.getParentFolder();
        while ((folder != null) &&
                (folder.getParentFolder() != null)) {
            sb.insert(0, "/");
            sb.insert(0, folder.getName());
            folder = folder.getParentFolder();
        }
        return sb.toString();
    }
}
