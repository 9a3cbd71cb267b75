// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.serialdeployment;

import com.tibco.archive.DeploymentDescriptor;

/** Marks an application whose services are deployed one machine after another. */
public class SerialDeployment extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "SerialDeployment";

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "SerialDeployment";
    }
}
