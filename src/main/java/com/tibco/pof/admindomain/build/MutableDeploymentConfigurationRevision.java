package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableRevision;

/** 
 * A mutable version of {@link DeploymentConfigurationRevision}
 * 
 * @see DeploymentConfigurationRevision
 */
public interface MutableDeploymentConfigurationRevision 
        extends DeploymentConfigurationRevision, MutableRevision, MutableEntity {
    
    /**
     * Set the ApplicationConfiguration.
     * 
     * @param configuration ApplicationConfiguration to set
     * @see ApplicationConfiguration 
     */
    public void setApplicationConfiguration(ApplicationConfiguration configuration);
}
