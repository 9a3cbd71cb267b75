/*
 * Resolves the authorizable for a configuration child descriptor from that descriptor's parent
 * console descriptor. The parent must be an ApplicationConfigurationConsoleDescriptor. The method
 * returns the active deployment configuration of that parent's application configuration.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationConsoleDescriptor;
import com.tibco.pof.authorization.Authorizable;

/**
 * Provides access to the appropriate Authorizable for configuration child descriptors.
 */
public class ConfigurationAuthorizableProvider implements AuthorizableProvider {

    public Authorizable getAuthorizable(ComponentDescriptor descriptor) {
        ComponentDescriptor parentConsoleDescriptor = descriptor.getParentConsoleDescriptor();
        // Any other parent type raises IllegalArgumentException, whose message gives the parent's
        // class name and its name.
        if (!(parentConsoleDescriptor instanceof ApplicationConfigurationConsoleDescriptor)) {
        	throw new IllegalArgumentException("Expected ApplicationConfigurationConsoleDescriptor but found " + parentConsoleDescriptor.getClass().getName() + " with name " + parentConsoleDescriptor.getName());
        }
        ApplicationConfigurationConsoleDescriptor appConfig = (ApplicationConfigurationConsoleDescriptor)parentConsoleDescriptor;
        Authorizable auth = appConfig.getApplicationConfiguration().getActiveDeploymentConfiguration();

        return auth;
    }
}
