/*
 * Models a deployment of an application configuration as an entity. Its children are application
 * deployment statuses and runtime configurations for services and OS processes. Statuses are
 * appended as a history and the last one is treated as active, so the current and previous
 * revisions are read from the end of that list. Each runtime configuration child is named after
 * the ID of the configuration it was made from, which lets the lookups by configuration find it
 * again by name. For authorization, the application configuration is the sole parent, and the
 * children are the service container binding runtime configurations gathered across all service
 * runtime configurations.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableDeployment;
import com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.EntityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeploymentImpl extends AbstractLogicalEntity implements MutableDeployment {
    /**
     * Records a status for the current application-level user with no revision attached.
     */
    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus() {
        return addStatusForCurrentUser(ApplicationDeploymentStatusImpl.class);
    }

    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus(
            DeploymentConfigurationRevision aDeploymentConfigurationRevision) {
        return (ApplicationDeploymentStatusImpl) addApplicationDeploymentStatus(
                ApplicationDeploymentStatusImpl.class, aDeploymentConfigurationRevision);
    }

    public MutableServiceRuntimeConfiguration addServiceRuntimeConfiguration(
            ServiceConfiguration aServiceConfiguration) {
        return addServiceRuntimeConfiguration(
                ServiceRuntimeConfigurationImpl.class, aServiceConfiguration);
    }

    public MutableContainerRuntimeConfiguration addContainerRuntimeConfiguration(
            ContainerConfiguration aContainerConfiguration) {
        return addContainerRuntimeConfiguration(
                ContainerRuntimeConfigurationImpl.class, aContainerConfiguration);
    }

    /**
     * The last status in child order counts as active. With no statuses this returns null, and
     * getDeploymentConfigurationRevision and getDeploymentConfiguration then return null as well.
     */
    public ApplicationDeploymentStatus getActiveApplicationDeploymentStatus() {
        List applicationDeploymentStatuses = getApplicationDeploymentStatuses();
        if (applicationDeploymentStatuses.size() == 0) {
            return null;
        }
        return (ApplicationDeploymentStatus) applicationDeploymentStatuses
                .get(applicationDeploymentStatuses.size() - 1);
    }

    /**
     * <p>
     * Convenience method.
     * </p>
     */
    public DeploymentConfigurationRevision getDeploymentConfigurationRevision() {
        ApplicationDeploymentStatus activeApplicationDeploymentStatus = getActiveApplicationDeploymentStatus();
        if (null != activeApplicationDeploymentStatus) {
            return activeApplicationDeploymentStatus.getDeploymentConfigurationRevision();
        }
        return null;
    }

    public void removeApplicationDeploymentStatus(ApplicationDeploymentStatus aStatus) {
        removeChild((ApplicationDeploymentStatusImpl) aStatus);
    }

    public Class getEntityType() {
        return Deployment.class;
    }

    public void undeploy() {
        // NO-OP!
    }

    public List getOSProcessRuntimeConfigurations() {
        return getChildren(OSProcessRuntimeConfiguration.class);
    }

    /**
     * Keeps only the OS process children that are container runtime configurations, preserving
     * their order; every other OS process child is left out.
     */
    public List getContainerRuntimeConfigurations() {
        List result = new ArrayList();
        List children = getChildren(OSProcessRuntimeConfiguration.class);
        for (Iterator i = children.iterator(); i.hasNext();) {
            OSProcessRuntimeConfiguration osProcessRuntimeConfiguration = (OSProcessRuntimeConfiguration) i
                    .next();
            if (osProcessRuntimeConfiguration instanceof ContainerRuntimeConfiguration) {
                result.add(osProcessRuntimeConfiguration);
            }
        }
        return result;
    }

    /**
     * Searches all OS process children by name and casts the match, so the name is expected to
     * belong to a container runtime configuration.
     */
    public ContainerRuntimeConfiguration getContainerRuntimeConfigurationByName(String aCandidateName) {
        return ((ContainerRuntimeConfiguration) getChildByName(
                OSProcessRuntimeConfiguration.class, aCandidateName));
    }

    /**
     * The child is named by the container configuration's ID and then pointed at that
     * configuration as its OS process. getContainerRuntimeConfiguration relies on this naming when
     * it looks the child up by the same ID.
     */
    public MutableContainerRuntimeConfiguration addContainerRuntimeConfiguration(Class anImplClass,
            ContainerConfiguration aContainerConfiguration) {
        MutableContainerRuntimeConfiguration newConfiguration = (MutableContainerRuntimeConfiguration) addChild(
                anImplClass, aContainerConfiguration.getID());
        newConfiguration.setOSProcess(aContainerConfiguration);
        return newConfiguration;
    }

    public MutableContainerRuntimeConfiguration getMutableContainerRuntimeConfigurationByName(
            String aCandidateName) {
        return (MutableContainerRuntimeConfiguration) getContainerRuntimeConfigurationByName(aCandidateName);
    }

    public List getServiceRuntimeConfigurations() {
        return getChildren(ServiceRuntimeConfiguration.class);
    }

    public ServiceRuntimeConfiguration getServiceRuntimeConfigurationByName(String aCandidateName) {
        return ((ServiceRuntimeConfiguration) getChildByName(ServiceRuntimeConfiguration.class,
                aCandidateName));
    }

    /**
     * The child is named by the service configuration's ID, which getServiceRuntimeConfiguration
     * uses to find it again; unlike the container variant, no reference back to the configuration
     * is set.
     */
    public MutableServiceRuntimeConfiguration addServiceRuntimeConfiguration(Class anImplClass,
            ServiceConfiguration aServiceConfiguration) {
        return (MutableServiceRuntimeConfiguration) addChild(anImplClass, aServiceConfiguration.getID());
    }

    public MutableServiceRuntimeConfiguration getMutableServiceRuntimeConfigurationByName(
            String aCandidateName) {
        return (MutableServiceRuntimeConfiguration) getServiceRuntimeConfigurationByName(aCandidateName);
    }

    /**
     * Each status is named with this deployment's URI and records the given revision and the
     * application-level user. It is stamped with its creation time before it is returned.
     */
    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus(Class anImplClass,
            DeploymentConfigurationRevision aDeploymentConfigurationRevision) {
        ApplicationDeploymentStatusImpl newStatus = (ApplicationDeploymentStatusImpl) addChild(
                anImplClass, getURI());
        newStatus.setDeploymentConfigurationRevision(aDeploymentConfigurationRevision);
        newStatus.setUserPerformingAction(getMutableDomain().getApplicationLevelAuthenticationContext()
                .getUserName());

        newStatus.setStatusCreationTime();
        return newStatus;
    }

    /**
     * Does the same work as the revision-taking variant but leaves the revision unset.
     */
    private MutableApplicationDeploymentStatus addStatusForCurrentUser(Class anImplClass) {
        ApplicationDeploymentStatusImpl newStatus = (ApplicationDeploymentStatusImpl) addChild(
                anImplClass, getURI());
        newStatus.setUserPerformingAction(getMutableDomain().getApplicationLevelAuthenticationContext()
                .getUserName());
        newStatus.setStatusCreationTime();
        return newStatus;
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return (ApplicationConfiguration) getReference(ApplicationConfiguration.class);
    }

    public void setApplicationConfiguration(ApplicationConfiguration anApplicationConfiguration) {
        setReference(anApplicationConfiguration);
    }

    public List getOperations() {
        return AuthorizationDomain.BASIC_OPERATIONS;
    }

    /**
     * Holds exactly one entry: whatever getApplicationConfiguration returns.
     */
    public List getAuthorizableParents() {
        List result = new ArrayList();
        result.add(getApplicationConfiguration());
        return result;
    }

    public List getAuthorizableChildren() {
        return getServiceContainerBindingRuntimeConfigurations();
    }

    /**
     * <p>
     * Convenience method.
     * </p>
     */
    public DeploymentConfiguration getDeploymentConfiguration() {
        DeploymentConfigurationRevision deploymentConfigurationRevision = getDeploymentConfigurationRevision();
        if (deploymentConfigurationRevision != null) {
            return deploymentConfigurationRevision.getDeploymentConfiguration();
        }
        return null;
    }

    public List getApplicationDeploymentStatuses() {
        return getChildren(ApplicationDeploymentStatus.class);
    }

    /**
     * Returns a fixed message key formatted with no arguments, so every deployment renders the
     * same text; toString(Locale) formats the same key in the given locale.
     */
    public String toString() {
        return EntityException.getFormattedMessage("POF-12077", new Object[0]);
    }

    /**
     * Walks back from the second-to-last status and returns the revision of the first status that
     * is not an undeploy. For statuses [A deploy, B undeploy, C deploy], it starts at B, skips it
     * and returns the revision of A. With one status or none, or with only undeploys before the
     * last one, it returns null.
     */
    public DeploymentConfigurationRevision getPreviousDeploymentConfigurationRevision() {
        List applicationDeploymentStatuses = getApplicationDeploymentStatuses();
        if (applicationDeploymentStatuses == null || applicationDeploymentStatuses.size() <= 1)
            return null;
        for (int i = applicationDeploymentStatuses.size() - 2; i >= 0; i--) {
            ApplicationDeploymentStatus status = (ApplicationDeploymentStatus) applicationDeploymentStatuses
                    .get(i);
            if (!status.getIsUndeploy()) {
                return status.getDeploymentConfigurationRevision();
            }
        }
        return null;
    }

    /**
     * Finds the service runtime configuration that matches the binding's service configuration by
     * ID and asks it for the binding's runtime configuration. Returns null when this deployment
     * has no runtime configuration for that service.
     */
    public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfiguration(
            ServiceContainerBinding aServiceContainerBinding) {

        ServiceRuntimeConfiguration service = getServiceRuntimeConfiguration(aServiceContainerBinding
                .getServiceConfiguration());
        if (service != null) {
            return service.getServiceContainerBindingRuntimeConfiguration(aServiceContainerBinding);
        }
        return null;
    }

    public MutableContainerRuntimeConfiguration getMutableContainerRuntimeConfiguration(
            ContainerConfiguration aContainerConfiguration) {
        return (MutableContainerRuntimeConfiguration) getContainerRuntimeConfiguration(aContainerConfiguration);
    }

    public MutableServiceRuntimeConfiguration getMutableServiceRuntimeConfiguration(
            ServiceConfiguration aServiceRuntimeConfiguration) {
        return (MutableServiceRuntimeConfiguration) getServiceRuntimeConfiguration(aServiceRuntimeConfiguration);
    }

    public ContainerRuntimeConfiguration getContainerRuntimeConfiguration(
            ContainerConfiguration aContainerConfiguration) {
        // Looks the child up by the configuration's ID, matching how
        // addContainerRuntimeConfiguration named it.
        return getContainerRuntimeConfigurationByName(aContainerConfiguration.getID());
    }

    public ServiceRuntimeConfiguration getServiceRuntimeConfiguration(
            ServiceConfiguration aServiceRuntimeConfiguration) {
        return getServiceRuntimeConfigurationByName(aServiceRuntimeConfiguration.getID());
    }

    /**
     * Flattens the binding runtime configurations of every service runtime configuration, in
     * service order; getAuthorizableChildren returns this same list.
     */
    public List getServiceContainerBindingRuntimeConfigurations() {
        List result = new ArrayList();
        List runtimeConfigurations = getServiceRuntimeConfigurations();
        for (Iterator i = runtimeConfigurations.iterator(); i.hasNext();) {
            ServiceRuntimeConfiguration serviceRuntimeConfiguration = (ServiceRuntimeConfiguration) i
                    .next();
            result.addAll(serviceRuntimeConfiguration.getServiceContainerBindingRuntimeConfigurations());
        }
        return result;
    }

    public String toString(Locale aLocale) {
        return EntityException.getFormattedMessage(aLocale, "POF-12077", new Object[0]);
    }
}
