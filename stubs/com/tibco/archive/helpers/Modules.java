// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** The paths of the module files of an application. */
public class Modules extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "Modules";

    private final List pathNames;

    public Modules(List pathNames) {
        this.pathNames = new ArrayList(pathNames);
    }

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "Modules";
    }

    public List getPathNames() {
        return new ArrayList(pathNames);
    }
}
