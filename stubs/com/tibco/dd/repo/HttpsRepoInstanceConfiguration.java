// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.repo;

/** A repository instance reached over HTTPS. */
public class HttpsRepoInstanceConfiguration extends HttpRepoInstanceConfiguration {
    private static final long serialVersionUID = 1L;
}
