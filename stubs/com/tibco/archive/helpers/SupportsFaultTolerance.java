// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

/** Marks a service that can run as a fault-tolerant group. */
public class SupportsFaultTolerance extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "SupportsFaultTolerance";

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "SupportsFaultTolerance";
    }
}
