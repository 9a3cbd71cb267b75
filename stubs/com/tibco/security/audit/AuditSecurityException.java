/*
 * Stand-in (stubs/) for the maker's audit package: the checked exception of the audit client.
 */
package com.tibco.security.audit;

public class AuditSecurityException extends Exception {

    public AuditSecurityException(String message) {
        super(message);
    }

    public AuditSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
