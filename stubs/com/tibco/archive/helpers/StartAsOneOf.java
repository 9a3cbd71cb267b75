// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** The software a service can be started as: any one of the references. */
public class StartAsOneOf extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "StartAsOneOf";

    private final List references = new ArrayList();

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "StartAsOneOf";
    }

    public List getComponentSoftwareReferences() {
        return new ArrayList(references);
    }

    public void addComponentSoftwareReference(ComponentSoftwareReference reference) {
        references.add(reference);
    }
}
