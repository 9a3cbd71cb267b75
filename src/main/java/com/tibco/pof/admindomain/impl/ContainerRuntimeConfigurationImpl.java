/*
 * Resolves a container's runtime configuration to its configured container by walking from the
 * parent Deployment through the active application deployment status and its configuration
 * revision, using this entity's name as the container ID. The resolved container then leads to its
 * deployment status on its machine. Binding runtime configurations are found by filtering the
 * deployment's full list to those that point back at this object.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerRuntimeConfiguration;
import com.tibco.pof.entity.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the {@link ContainerRuntimeConfiguration} interface.
 *
 */
public class ContainerRuntimeConfigurationImpl extends OSProcessRuntimeConfigurationImpl
    implements MutableContainerRuntimeConfiguration
{
    /** {@inheritDoc} */
    public com.tibco.pof.admindomain.Deployment getDeployment() {
        // The entity store parent is taken to be a Deployment, and every other lookup in this
        // class starts from it.
        return (com.tibco.pof.admindomain.Deployment) getEntityStoreParent();
    }

    /** {@inheritDoc} */
    public void setOSProcess(OSProcess osProcess) {
    }

    /** {@inheritDoc} */
    public OSProcess getOSProcess() {
        // Each link of the chain is checked in turn; a missing link logs a debug message and
        // yields null rather than throwing.
        com.tibco.pof.admindomain.Deployment deployment = getDeployment();
        if ( deployment == null ) {
            getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve Deployment while getting binding from binding runtime: " + getName(), null );
            return null;
        }
        ApplicationDeploymentStatus applicationDeploymentStatus = deployment.getActiveApplicationDeploymentStatus();
        if ( applicationDeploymentStatus == null ) {
            getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve ApplicationDeploymentStatus while getting binding from binding runtime: " + getName(), null );
            return null;
        }
        DeploymentConfigurationRevision revision = applicationDeploymentStatus.getDeploymentConfigurationRevision();
        if ( revision == null ) {
            getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve DeploymentConfigurationRevision while getting binding from binding runtime: " + getName(), null );
            return null;
        }
        DeploymentConfiguration deploymentConfiguration = revision.getDeploymentConfiguration();
        if ( deploymentConfiguration == null ) {
            getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve DeploymentConfiguration while getting binding from binding runtime: " + getName(), null );
            return null;
        }
        // The entity name doubles as the container configuration ID; an unknown ID is handled like
        // a missing link and falls through to return null.
        try {
            return deploymentConfiguration.getContainerConfigurationByID( getName() );
        }
        catch ( EntityNotFoundException e ) {
        }
        return null;
    }

    /** {@inheritDoc} */
    public ContainerConfiguration getContainerConfiguration() {
        // Returns null whenever getOSProcess cannot resolve the container.
        return(ContainerConfiguration) getOSProcess(); 
    }

    /** {@inheritDoc} */
    public ContainerDeploymentStatus getActiveContainerDeploymentStatus()
    {
        // Unlike getOSProcess, this chain checks nothing for null, so it needs an active
        // application deployment status and a resolvable container configuration. The container's
        // machine selects the machine status, which in turn holds this container's status.
        return getDeployment().getActiveApplicationDeploymentStatus().getMachineDeploymentStatus(getContainerConfiguration().getMachine()).getContainerDeploymentStatus(getContainerConfiguration());
    }
    
    /** {@inheritDoc} */
    public List getServiceContainerBindingRuntimeConfigurations()
    {
        List serviceContainerBindingRuntimeConfigurations = new ArrayList();

        // Without a parent deployment there are no bindings to scan, so the empty list is
        // returned.
        if(getDeployment()==null)
        {
            return serviceContainerBindingRuntimeConfigurations;
        }
        
        List allServiceContainerBindingRuntimeConfigurations = getDeployment().getServiceContainerBindingRuntimeConfigurations();
        
        for(Iterator iterator = allServiceContainerBindingRuntimeConfigurations.iterator(); iterator.hasNext();)
        { 
            ServiceContainerBindingRuntimeConfiguration serviceContainerBindingRuntimeConfiguration = (ServiceContainerBindingRuntimeConfiguration)iterator.next();

            // Bindings with no process runtime configuration are skipped; the rest are kept only
            // if their configuration equals this object.
            if(serviceContainerBindingRuntimeConfiguration.getOSProcessRuntimeConfiguration()!=null)
            { 
                if(serviceContainerBindingRuntimeConfiguration.getOSProcessRuntimeConfiguration().equals(this))
                {
                    serviceContainerBindingRuntimeConfigurations.add(serviceContainerBindingRuntimeConfiguration);
                }
            }
        }

        return serviceContainerBindingRuntimeConfigurations;
    }

    /**
     * Authorization for this configuration is delegated to a single parent, the deployment.
     */
    public List getAuthorizableParents() {
        List parents = new ArrayList();
        parents.add( getDeployment());
        return parents;
    }    
}
