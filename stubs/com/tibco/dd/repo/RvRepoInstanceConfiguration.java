// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

/** A repository instance reached over the message bus: "tibcr://instance:service=...:network=...". */
public class RvRepoInstanceConfiguration extends AbstractRepoInstanceConfiguration {
    private static final long serialVersionUID = 1L;

    private String daemon;
    private String network;
    private String service;

    public void setDaemon(String daemon) {
        this.daemon = daemon;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getRepoURL() {
        StringBuilder url = new StringBuilder("tibcr://").append(getInstanceName() == null ? "" : getInstanceName());
        append(url, "service", service);
        append(url, "network", network);
        append(url, "daemon", daemon);
        return url.append(credentials(":", true)).toString();
    }

    private static void append(StringBuilder url, String key, String value) {
        if (value != null && !value.isEmpty()) {
            url.append(':').append(key).append('=').append(value);
        }
    }
}
