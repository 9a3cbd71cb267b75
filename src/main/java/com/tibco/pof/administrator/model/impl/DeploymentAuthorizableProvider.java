/*
 * Resolves the authorizable for a deployment child descriptor. The parent console descriptor must
 * be an ApplicationConfigurationConsoleDescriptor, and the active deployment of that parent's
 * application configuration is returned as is.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationConsoleDescriptor;
import com.tibco.pof.authorization.Authorizable;

/**
 * Provides access to the appropriate Authorizable for deployment child descriptors.
 */
public class DeploymentAuthorizableProvider implements AuthorizableProvider {

    public Authorizable getAuthorizable(ComponentDescriptor descriptor) {
        ConsoleDescriptor parentConsoleDescriptor = descriptor.getParentConsoleDescriptor();
        
        // Any other parent type raises IllegalArgumentException, whose message gives only the
        // parent's class name.
        if (!(parentConsoleDescriptor instanceof ApplicationConfigurationConsoleDescriptor)){
        	throw new IllegalArgumentException("Expected ApplicationConfigurationConsoleDescriptor but found " + parentConsoleDescriptor.getClass().getName() );
        }
        ApplicationConfigurationConsoleDescriptor appConfig = (ApplicationConfigurationConsoleDescriptor)parentConsoleDescriptor;
        Authorizable auth = appConfig.getApplicationConfiguration().getActiveDeployment();
        
        return auth;
    }
}
