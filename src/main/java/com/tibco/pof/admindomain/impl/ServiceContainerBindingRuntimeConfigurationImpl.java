/*
 * Runtime configuration for one service-to-container binding, stored as a child of a service
 * runtime configuration. It finds its binding by walking parent, deployment, active application
 * deployment status, configuration revision and deployment configuration, then using its own name
 * as the binding ID. It holds one reference, to an OS process runtime configuration, set through
 * setOSProcessRuntimeConfiguration and read back by both process getters. The container getter
 * also requires that process to be a container. Its only authorizable parent is the owning
 * deployment.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.log.AbstractLogConfigurableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the ServiceContainerBindingRuntimeConfiguration interface.
 */
public class ServiceContainerBindingRuntimeConfigurationImpl extends AbstractLogConfigurableEntity
    implements MutableServiceContainerBindingRuntimeConfiguration {

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        // Reports the read-only interface, not this implementation class, as the entity type.
        return ServiceContainerBindingRuntimeConfiguration.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration#getServiceContainerBinding()
     */
    public ServiceContainerBinding getServiceContainerBinding() {
        // Walks up the ownership chain to the deployment configuration and resolves the binding
        // whose ID equals this entity's name; each missing link is logged at debug level and
        // yields null, so callers must handle null.
        ServiceRuntimeConfiguration src = getServiceRuntimeConfiguration();
        if (src == null) {
            // Log and return null rather than throwing.
            getLogger().debug("warnRole", getLogCategory(),
                "Failed to retrieve ServiceRuntimeConfiguration while getting binding from binding runtime: " + getName(), null);
            return null;
        }
        Deployment deployment = src.getDeployment();
        if (deployment == null) {
            getLogger().debug("warnRole", getLogCategory(),
                "Failed to retrieve Deployment while getting binding from binding runtime: " + getName(), null);
            return null;
        }
        // Only the active application deployment status is consulted; if the deployment has none
        // active, no binding is found.
        ApplicationDeploymentStatus applicationDeploymentStatus = deployment.getActiveApplicationDeploymentStatus();
        if (applicationDeploymentStatus == null) {
            getLogger().debug("warnRole", getLogCategory(),
                "Failed to retrieve ApplicationDeploymentStatus while getting binding from binding runtime: " + getName(), null);
            return null;
        }
        DeploymentConfigurationRevision deploymentConfigurationRevision = applicationDeploymentStatus.getDeploymentConfigurationRevision();
        if (deploymentConfigurationRevision == null) {
            getLogger().debug("warnRole", getLogCategory(),
                "Failed to retrieve DeploymentConfigurationRevision while getting binding from binding runtime: " + getName(), null);
            return null;
        }
        DeploymentConfiguration deploymentConfiguration = deploymentConfigurationRevision.getDeploymentConfiguration();
        if (deploymentConfiguration == null) {
            getLogger().debug("warnRole", getLogCategory(),
                "Failed to retrieve DeploymentConfiguration while getting binding from binding runtime: " + getName(), null);
            return null;
        }
        // The lookup by ID uses this entity's name because the name holds the binding ID, which
        // the parent passes to addChild when it creates this child.
        return deploymentConfiguration.getServiceContainerBindingByID(getName());
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration#getContainerRuntimeConfiguration()
     * The container runtime configuration is retrieved via the reference from the service
     * binding runtime configuration to the runtime configuration of the underlying 
     * Container Domain Object Process. 
     */
    public ContainerRuntimeConfiguration getContainerRuntimeConfiguration() {
        // The single stored reference may point to any OS process runtime configuration; only
        // container ones are accepted here.
        OSProcessRuntimeConfiguration osProcRC = (OSProcessRuntimeConfiguration)getReference(OSProcessRuntimeConfiguration.class);

        if (osProcRC instanceof ContainerRuntimeConfiguration) {
            return (ContainerRuntimeConfiguration)osProcRC;
        } else {
            // A process that is not a container, such as a domain process, is rejected with an
            // exception that names the referenced entity.
            throw new IllegalArgumentException("Cannot call getContainerRuntimeConfiguration on a ServiceContainerBindingRuntimeConfiguration that represents a DomainOSProcess: " + ((InternalEntity)osProcRC).toStringInstance());
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration#getOSProcessRuntimeConfiguration()
     */
    public OSProcessRuntimeConfiguration getOSProcessRuntimeConfiguration() {
        // Reads the same reference without the container check, so it also serves domain
        // processes.
        return (OSProcessRuntimeConfiguration)getReference(OSProcessRuntimeConfiguration.class);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration#
     * getServiceRuntimeConfiguration()
     */
    public ServiceRuntimeConfiguration getServiceRuntimeConfiguration() {
        // The owning service runtime configuration is the entity-store parent; the cast assumes
        // this child was created under one.
        return (ServiceRuntimeConfiguration) getEntityStoreParent();
    }

    //=========================================================================
    // PUBLIC METHODS FOR MutableServiceContainerBindingRuntimeConfiguration
    //=========================================================================

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceContainerBindingRuntimeConfiguration#setOSProcessRuntimeConfiguration(com.tibco.pof.admindomain.OSProcessRuntimeConfiguration)
     */
    public void setOSProcessRuntimeConfiguration(
        OSProcessRuntimeConfiguration osProcessRuntimeConfiguration) {
        // Stores the reference that both process getters read back by its type.
        setReference(osProcessRuntimeConfiguration);
    }
    
    //=========================================================================
    // OVERRIDDEN METHODS
    //=========================================================================
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Falls back to a fixed type name when the binding cannot be resolved, so a broken parent
        // chain still prints.
        ServiceContainerBinding scb = getServiceContainerBinding();
        return scb == null ? 
            "ServiceContainerBindingRuntimeConfiguration" : scb.getName();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.impl.InternalEntity#getACLByOperation(java.lang.String)
     */
    public ACL getACLByOperation(String operation) {
        // Delegates unchanged to the inherited lookup.
        return super.getACLByOperation(operation);
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.impl.InternalEntity#getAuthorizableParents()
     */
    public List getAuthorizableParents() {
        // Returns null, not an empty list, when the parent or its deployment is missing; otherwise
        // a one-element list holding the deployment, so the service runtime configuration in
        // between is skipped.
        List parents = new ArrayList();
        ServiceRuntimeConfiguration src = getServiceRuntimeConfiguration();
        if (src == null) {
            return null;
        }
        Deployment deployment = src.getDeployment();
        if (deployment == null) {
            return null;
        }
        parents.add(deployment);
        return parents;
    }
}
