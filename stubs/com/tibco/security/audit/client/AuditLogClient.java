/*
 * Stand-in (stubs/) for the maker's audit client interface: the events that the tree records.
 * Event codes are the callers' own; they are written as given.
 */
package com.tibco.security.audit.client;

import com.tibco.security.audit.AuditSecurityException;

public interface AuditLogClient {

    void logAuthenticationEvent(String component, String user, boolean passed, String detail)
        throws AuditSecurityException;

    void logAuthorizationEvent(String component, String user, String resource, boolean passed, String detail)
        throws AuditSecurityException;

    void logUserManagementEvent(String component, String user, String target, int eventCode,
        boolean passed, String detail) throws AuditSecurityException;

    void logUserManagementEvent(String component, String user, String target, String related, int eventCode,
        boolean passed, String detail) throws AuditSecurityException;

    void logACLManagementEvent(String component, String user, String resource, String target, int eventCode,
        boolean passed, String detail) throws AuditSecurityException;

    void logDomainEvent(String component, String user, int eventCode, String application, boolean passed,
        String detail) throws AuditSecurityException;
}
