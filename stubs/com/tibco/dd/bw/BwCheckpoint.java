// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.bw;

import com.tibco.archive.DeploymentDescriptor;

/** Where a process engine keeps its checkpoints: a shared database resource or local files. */
public class BwCheckpoint extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "BwCheckpoint";

    private String selectedSharedResourceName;
    private boolean useSharedResource;

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "BwCheckpoint";
    }

    public void setSelectedSharedResourceName(String name) {
        this.selectedSharedResourceName = name;
    }

    public void setUseSharedResource(boolean use) {
        this.useSharedResource = use;
    }
}
