// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive;

import java.io.Serializable;

/**
 * A typed, named piece of deployment configuration kept in an archive. Descriptors are stored in the
 * archive with Java serialization.
 */
public abstract class DeploymentDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The descriptor type, the DEPLOYMENT_DESCRIPTOR_TYPE of its class. */
    public abstract String getType();

    public abstract String getName();

    /** Whether the descriptor holds all it needs for a deployment. */
    public boolean isConfigured() {
        return true;
    }

    public String toString() {
        return getName();
    }
}
