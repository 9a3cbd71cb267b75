/*
 * Runtime configuration for one service within a deployment, stored as a child of that deployment
 * and owning one child runtime configuration per service-container binding. Each child is created
 * with the binding's ID and found again by name with that ID, so a child's name and its binding ID
 * coincide. The matching service configuration is looked up in the deployment's configuration
 * using this entity's own name as its ID. The mutable getters cast the read-only results.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.log.AbstractLogConfigurableEntity;

import java.util.List;

/**
 * Implementation of the ServiceRuntimeConfiguration interface.
 */
public class ServiceRuntimeConfigurationImpl
    extends AbstractLogConfigurableEntity
    implements MutableServiceRuntimeConfiguration
{
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        return ServiceRuntimeConfiguration.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration#getDeployment()
     */
    public Deployment getDeployment() {
        // The entity-store parent is assumed to be a Deployment; a parent of another type fails
        // the cast.
        return (Deployment) getEntityStoreParent();
    }

    //=========================================================================
    // PUBLIC METHODS FOR MutableServiceRuntimeConfiguration
    //=========================================================================

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration#
     * addServiceContainerBindingRuntimeConfiguration(java.lang.Class, com.tibco.pof.admindomain.ServiceContainerBinding)
     */
    public MutableServiceContainerBindingRuntimeConfiguration
        addServiceContainerBindingRuntimeConfiguration(Class
            serviceContainerBindingRuntimeConfigurationClass, ServiceContainerBinding binding) {
        // The binding's ID becomes the new child's name, which the by-name lookups and the child's
        // own binding resolution rely on; the cast assumes the passed class creates a mutable
        // binding runtime configuration.
        MutableServiceContainerBindingRuntimeConfiguration rc = 
            (MutableServiceContainerBindingRuntimeConfiguration)addChild(serviceContainerBindingRuntimeConfigurationClass, binding.getID());
        return rc;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration#
     * getServiceContainerBindingRuntimeConfigurations()
     */
    public List getServiceContainerBindingRuntimeConfigurations() {
        // Only children of the binding runtime configuration type are requested.
        return getChildren(ServiceContainerBindingRuntimeConfiguration.class);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration#
     * getServiceContainerBindingRuntimeConfigurationByName(java.lang.String)
     */
    public ServiceContainerBindingRuntimeConfiguration
        getServiceContainerBindingRuntimeConfigurationByName(String name) {
        // Here the name means a binding ID: a child added for a binding with ID X is found with
        // name X.
        return (ServiceContainerBindingRuntimeConfiguration)getChildByName(ServiceContainerBindingRuntimeConfiguration.class, name);
    }
    
    public ServiceContainerBindingRuntimeConfiguration
	    getServiceContainerBindingRuntimeConfigurationByID(String id) {
	    // Looks up by the child's own entity ID, not by the binding ID held in its name.
	    return (ServiceContainerBindingRuntimeConfiguration)getChildByID(ServiceContainerBindingRuntimeConfiguration.class, id);
	}

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration#
     * getMutableServiceContainerBindingRuntimeConfigurationByName(java.lang.String)
     */
    public MutableServiceContainerBindingRuntimeConfiguration
        getMutableServiceContainerBindingRuntimeConfigurationByName(String name) {
        // Casts the read-only result; null passes through the cast, and a child not implementing
        // the mutable interface would raise ClassCastException.
        return (MutableServiceContainerBindingRuntimeConfiguration)
            getServiceContainerBindingRuntimeConfigurationByName(name);
    }
    
    //=========================================================================
    // OVERRIDDEN METHODS
    //=========================================================================
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Uses the service configuration's name when it resolves, otherwise a fixed type name.
        ServiceConfiguration c = getServiceConfiguration();
        return c == null ? "ServiceRuntimeConfiguration" : c.getName();
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration#getServiceConfiguration()
	 */
	public ServiceConfiguration getServiceConfiguration() {
		// A deployment without a configuration is treated as an error rather than as an absent
		// service.
		DeploymentConfiguration depConfig = getDeployment().getDeploymentConfiguration();
		if (depConfig == null) {
			throw new IllegalArgumentException("Could not find the associated DeploymentConfiguration with this Deployment.");
		}
		try {
			// This entity's name is used as the service configuration ID.
			return depConfig.getServiceConfigurationByID(getName());
		} catch (EntityNotFoundException e) {
			// A missing service configuration yields null, so toString falls back to its fixed
			// text.
			return null;
		}
	}

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceRuntimeConfiguration#
     * getMutableServiceContainerBindingRuntimeConfiguration(
     * com.tibco.pof.admindomain.ServiceContainerBinding)
     */
    public MutableServiceContainerBindingRuntimeConfiguration
        getMutableServiceContainerBindingRuntimeConfiguration(
            com.tibco.pof.admindomain.ServiceContainerBinding binding) {
        // Applies the same cast as the by-name variant to the binding-based lookup.
        return (MutableServiceContainerBindingRuntimeConfiguration)
            getServiceContainerBindingRuntimeConfiguration(binding);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration#
     * getServiceContainerBindingRuntimeConfiguration(com.tibco.pof.admindomain.ServiceContainerBinding)
     */
    public ServiceContainerBindingRuntimeConfiguration
        getServiceContainerBindingRuntimeConfiguration(
            ServiceContainerBinding binding) {
        // Searches by name with the binding's ID, matching the name assigned when the child was
        // added.
        return getServiceContainerBindingRuntimeConfigurationByName(binding.getID());
    }
}
