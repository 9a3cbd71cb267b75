/*
 * Represents one stored revision of a deployment configuration, kept as a child of an application
 * configuration in the entity store. getDeploymentConfiguration fetches the wrapped configuration
 * lazily through the timed getEntity and caches it in mEntity. onStore requires the store parent
 * to be an application configuration, and before handing off to the superclass it copies a
 * repository URL from the configured archive into a property. revert and getEntity wrap the
 * superclass work in optional debug logging and interval timing, and deploying directly from a
 * revision is refused.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.build.MutableDeploymentConfigurationRevision;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.RevisionImpl;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.TimeTracker;

public class DeploymentConfigurationRevisionImpl extends RevisionImpl implements MutableDeploymentConfigurationRevision {

    /**
     * Explicitly set application configuration. When present it takes precedence over the entity store parent.
     */
    private transient ApplicationConfiguration applicationConfiguration = null;

    public ApplicationConfiguration getApplicationConfiguration() {
        if (applicationConfiguration != null) {
            return applicationConfiguration;
        }
        // With no explicit value, the store parent is cast; onStore requires that parent to be an
        // application configuration.
        return (ApplicationConfiguration) getEntityStoreParent();
    }

    public void setApplicationConfiguration(ApplicationConfiguration anApplicationConfiguration) {
        applicationConfiguration = anApplicationConfiguration;
    }

    /**
     * Obtain the DeploymentConfiguration managed by this revision, retrieving it on first access.
     */
    public synchronized DeploymentConfiguration getDeploymentConfiguration() {
        // Caches the first successful retrieval. If getEntity throws IllegalArgumentException, the
        // message and revision name are logged at debug level under warnRole, mEntity stays null
        // and null is returned, so the next call tries again. Synchronization keeps concurrent
        // callers from retrieving twice.
        if (mEntity == null) {
            try {
                mEntity = getEntity();
            } catch (IllegalArgumentException e) {
                getLogger().debug("warnRole", getLogCategory(),
                        e.getMessage() + " :" + getName(), null);
            }

        }
        return (DeploymentConfiguration) mEntity;
    }

    public void onStore(Entity aParent) throws EntityInvalidSyntaxException, EntityLockedException {
        // Both parent checks run before any storage work and use the same message key. A revision
        // with no parent is rejected, and so is one whose parent type is anything other than
        // exactly ApplicationConfiguration, compared by identity and not as a subtype. The last
        // argument names what was found instead.
        if (null == getEntityStoreParent())
            throw new EntityInvalidSyntaxException(
                    getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035", new String[] {
                            DeploymentConfigurationRevision.class.getName(),
                            ApplicationConfiguration.class.getName(),
                            EntityDomain.class.getName() });

        if (getEntityStoreParent().getEntityType() != ApplicationConfiguration.class)
            throw new EntityInvalidSyntaxException(
                    getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035", new String[] {
                            DeploymentConfigurationRevision.class.getName(),
                            ApplicationConfiguration.class.getName(),
                            getEntityStoreParent().getEntityType().getName() });

        // Copy the repository URL from the deployment descriptor into a property; failures are ignored.
        if (mEntity instanceof DeploymentConfiguration) {
            // The property key is the string form of the descriptor type. A null archive, a
            // missing descriptor, or a null or empty URL each leave the property as it was.
            try {
                ApplicationArchive appArchive = ((DeploymentConfiguration) mEntity)
                        .getConfiguredApplicationArchive();
                if (null != appArchive) {
                    RepoInstance repoInstance = (RepoInstance) appArchive.getDeploymentDescriptorByName(
                            RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
                    String deployRepoURL = null != repoInstance ? repoInstance.getRepoURL() : null;
                    if (null != deployRepoURL && !"".equals(deployRepoURL)) {
                        setProperty(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE.toString(), deployRepoURL);
                    }
                }
            } catch (Throwable t) {
            }
        }

        // The superclass store runs last, so the copied property is already in place when it runs.
        super.onStore(aParent);
    }

    public Class getEntityType() {
        return DeploymentConfigurationRevision.class;
    }

    /**
     * Retrieval goes through the administration domain's mutable domain, opened with this domain's
     * default authentication context.
     */
    protected MutableDomain getMutableDomainForRetrieval() {
        return AdministrationDomain.getMutableDomain(getDomain().getDefaultAuthenticationContext());
    }

    /**
     * Always throws UnsupportedOperationException; a deployment is started through
     * MutableDeployment instead.
     */
    public void deploy() {
        throw new UnsupportedOperationException("Use the deploy method on the MutableDeployment interface");
    }

    public Deployment getActiveDeployment() {
        return getApplicationConfiguration().getActiveDeployment();
    }

    public DeploymentConfiguration getActiveDeploymentConfiguration() {
        return getApplicationConfiguration().getActiveDeploymentConfiguration();
    }

    public MutableEntity revert() throws EntityLockedException {
        if (getLogger().isRoleActive("debugRole")) {
            getLogger().debug("debugRole", getLogCategory(),
                    "Reverting to DeploymentConfigurationRevision " + getName(), null);
        }
        TimeTracker timeTracker = null;
        InstrumentCollection instrumentCollection = InstrumentCollectionFactory
                .getInstrumentCollection();

        // A tracker starts only when this instrument is enabled, and it is labeled with the
        // deployment name of the application configuration. The finally block stops it whether the
        // revert returns or throws.
        if (instrumentCollection.isInstrumentEnabled("INTERVAL_DEPLOY_REVERT")) {
            timeTracker = instrumentCollection.getTimeInstrument("INTERVAL_DEPLOY_REVERT").start(
                    getApplicationConfiguration().getDeploymentName());
        }
        try {
            return super.revert();
        } finally {
            if (timeTracker != null) {
                timeTracker.stop();
            }
        }
    }

    /**
     * Follows the same logging and timing pattern as revert, using the retrieve interval
     * instrument; getDeploymentConfiguration reaches the superclass retrieval through this method.
     */
    public Entity getEntity() {
        if (getLogger().isRoleActive("debugRole")) {
            getLogger().debug("debugRole", getLogCategory(),
                    "Getting DeploymentConfigurationRevision " + getName(), null);
        }
        TimeTracker timeTracker = null;
        InstrumentCollection instrumentCollection = InstrumentCollectionFactory
                .getInstrumentCollection();

        if (instrumentCollection.isInstrumentEnabled("INTERVAL_DEPLOY_RETRIEVE")) {
            timeTracker = instrumentCollection.getTimeInstrument("INTERVAL_DEPLOY_RETRIEVE").start(
                    getApplicationConfiguration().getDeploymentName());
        }
        try {
            return super.getEntity();
        } finally {
            if (timeTracker != null) {
                timeTracker.stop();
            }
        }
    }

    public void markForStorage() {
        super.markForStorage();
    }
}
