// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

/** One way to reach the repository instance of an application. */
public interface RepoInstanceConfiguration {
    String getName();

    String getInstanceName();

    void setInstanceName(String instanceName);

    String getUserName();

    void setPassword(char[] password);

    RepoInstanceConfiguration cloneConfig();

    /** The repository URL of this configuration, or null when the instance is local. */
    String getRepoURL();
}
