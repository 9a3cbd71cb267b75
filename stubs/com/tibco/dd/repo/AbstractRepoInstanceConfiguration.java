// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** The settings every repository instance configuration has. */
public abstract class AbstractRepoInstanceConfiguration implements RepoInstanceConfiguration, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String instanceName;
    private String serverName;
    private String userName;
    private char[] password;
    private boolean securityOn;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(char[] password) {
        this.password = password == null ? null : password.clone();
    }

    public void setIsSecurityOn(boolean on) {
        this.securityOn = on;
    }

    /** A deep copy. */
    public RepoInstanceConfiguration cloneConfig() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (RepoInstanceConfiguration) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The common URL parameters: server (when asked), user and password, each only when set. */
    protected String credentials(String separator, boolean withServer) {
        StringBuilder parameters = new StringBuilder();
        if (withServer && serverName != null && !serverName.isEmpty()) {
            parameters.append(separator).append("server=").append(serverName);
        }
        if (userName != null) {
            parameters.append(separator).append("userName=").append(userName);
        }
        if (password != null && password.length > 0) {
            parameters.append(separator).append("password=").append(password);
        }
        return parameters.toString();
    }
}
