// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** The software that must be installed on a machine to run the service. */
public class RequiredComponents extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "RequiredComponents";

    private final List references = new ArrayList();

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return "RequiredComponents";
    }

    public List getComponentSoftwareReferences() {
        return new ArrayList(references);
    }

    public void addComponentSoftwareReference(ComponentSoftwareReference reference) {
        references.add(reference);
    }
}
