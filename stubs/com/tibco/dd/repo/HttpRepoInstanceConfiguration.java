// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

/** A repository instance reached over HTTP: "url?instance&amp;userName=...". */
public class HttpRepoInstanceConfiguration extends AbstractRepoInstanceConfiguration {
    private static final long serialVersionUID = 1L;

    private String httpURL;

    public void setHttpURL(String url) {
        this.httpURL = url;
    }

    public String getRepoURL() {
        if (httpURL == null) {
            return null;
        }
        String instance = getInstanceName() == null ? "" : getInstanceName();
        return httpURL + "?" + instance + credentials("&", false);
    }
}
