// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** The repository instance of an application: the configurations to reach it and the one selected. */
public class RepoInstance extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "RepoInstance";

    private final String name;
    private final List configurations = new ArrayList();
    private RepoInstanceConfiguration selected;

    public RepoInstance(String name) {
        this.name = name;
    }

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return name;
    }

    public boolean isConfigured() {
        return selected != null;
    }

    public List getAvailableConfigurations() {
        return new ArrayList(configurations);
    }

    public RepoInstanceConfiguration getConfigurationByName(String configurationName) {
        for (Object c : configurations) {
            if (configurationName.equals(((RepoInstanceConfiguration) c).getName())) {
                return (RepoInstanceConfiguration) c;
            }
        }
        return null;
    }

    /** Adds a configuration, in place of one of the same name. */
    public void addAvailableConfiguration(RepoInstanceConfiguration configuration) {
        RepoInstanceConfiguration old = getConfigurationByName(configuration.getName());
        if (old != null) {
            configurations.set(configurations.indexOf(old), configuration);
            if (selected == old) {
                selected = configuration;
            }
        } else {
            configurations.add(configuration);
        }
    }

    public void removeAvailableConfiguration(RepoInstanceConfiguration configuration) {
        configurations.remove(configuration);
        if (selected == configuration) {
            selected = null;
        }
    }

    public RepoInstanceConfiguration getSelectedRepoInstanceConfiguration() {
        return selected;
    }

    public void setSelectedRepoInstanceConfiguration(RepoInstanceConfiguration configuration) {
        this.selected = configuration;
    }

    /** The URL of the selected configuration; null when none is selected or it is local. */
    public String getRepoURL() {
        return selected == null ? null : selected.getRepoURL();
    }
}
