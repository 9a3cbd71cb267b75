// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.bw;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** The process definition settings of a process engine service. */
public class BwBPConfigurations extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "BwBPConfigurations";

    private final List configurations = new ArrayList();

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "BwBPConfigurations";
    }

    public void addBwBPConfiguration(BwBPConfiguration configuration) {
        configurations.add(configuration);
    }
}
