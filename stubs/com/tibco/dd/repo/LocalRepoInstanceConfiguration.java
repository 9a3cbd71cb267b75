// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

/** A repository instance in local files, in the given character encoding. */
public class LocalRepoInstanceConfiguration extends AbstractRepoInstanceConfiguration {
    private static final long serialVersionUID = 1L;

    private String encoding;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getRepoURL() {
        return null;
    }
}
