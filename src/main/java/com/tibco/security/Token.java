package com.tibco.security;

/**
 * Token credential.
 */
public interface Token extends Credential {
    /** get token */
    public String getToken();
}
