// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive;

import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.objectrepo.vfile.VFileFactory;

import java.util.Date;
import java.util.List;

/** An archive of one service: its files and its deployment descriptors. */
public interface ServiceArchive {
    String getName();

    String getVersion();

    String getDescription();

    String getOwner();

    Date getCreationDate();

    VFileFactory getVFileFactory();

    /** The class loader for classes that the archive's descriptors name. */
    ClassLoader getClassLoader();

    List getDeploymentDescriptors();

    List getDeploymentDescriptors(String type);

    DeploymentDescriptor getDeploymentDescriptorByName(String type, String name);

    /** The "Runtime Variables" name/value descriptor, or null. */
    NameValuePairs getServiceInstanceVars(String instanceName);

    /**
     * "" when nothing differs from the other archive, "UPDATED_ARCHIVE_DEPLOY_NECESSARY" when the
     * archive itself differs (or there is no other), "UPDATED_DD_DEPLOY_NECESSARY" when only its
     * deployment descriptors do.
     */
    String diffServiceArchiveExtended(ServiceArchive other, boolean withContents);
}
