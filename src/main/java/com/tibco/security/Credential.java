package com.tibco.security;

/**
 * Credential
 *
 * Marker interface for credentials.
 */
public interface Credential {
}
