/*
 * Carries a username, password and optional auth info; MemoryRemoteClient.updateInit recognises
 * this type and rebuilds its authentication statement from the stored credentials.
 */
package com.tibco.repo;

/**
 * Holds authentication information: the username and password together with
 * the authentication token, if one is available.
 */
public class MemoryAuthenticationToken extends AuthenticationWrapper {

    public MemoryAuthenticationToken(String username, String password, Object authInfo) {
        super(username, password, authInfo);
    }
}
