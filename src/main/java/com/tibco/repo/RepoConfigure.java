/*
 * Creates a local repository instance from a URL. The URL is parsed into session values, the
 * instance directory is made, and the instance name and directory are written into the caller's
 * instance info. A factory built from the parsed properties then creates the instance.
 */
package com.tibco.repo;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.SessionValues;

import java.io.File;

/**
 * Creates the local instance that a repository URL names, with the settings of the given
 * instance info (file type, encoding), making its directory if needed.
 */
public class RepoConfigure {

    public RepoConfigure(String url, InstanceInfo instanceInfo) throws RepoException {
        SessionValues sv = new SessionValues(url, true);
        // With no repoFactory.localInstanceDir property, the current directory is used.
        String dir = sv.props.getProperty("repoFactory.localInstanceDir", ".");
        new File(dir).mkdirs();
        instanceInfo.setProperty("instanceName", sv.instanceName);
        instanceInfo.setProperty("dirName", dir);
        RepoFactory factory = new RepoFactory(sv.props);
        try {
            factory.createNewInstance(null, instanceInfo, null);
        } finally {
            // The factory is released even when creation throws, and the exception still reaches
            // the caller.
            factory.destroy();
        }
    }
}
