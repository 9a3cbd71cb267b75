// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.build;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.ServiceArchive;

import java.util.Date;

/** A service archive that can be changed. */
public interface MutableServiceArchive extends ServiceArchive {
    void setVersion(String version);

    void setDescription(String description);

    void setOwner(String owner);

    void setCreationDate(Date date);

    /** Adds a descriptor, in place of one of the same type and name. */
    void addDeploymentDescriptor(DeploymentDescriptor descriptor);

    /** Takes the descriptors of another archive that this one does not have yet. */
    void merge(ServiceArchive other);
}
