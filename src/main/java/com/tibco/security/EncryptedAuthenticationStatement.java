/*
 * Combines the authentication-statement and encrypted-statement types without adding any members.
 */
package com.tibco.security;

public interface EncryptedAuthenticationStatement extends AuthenticationStatement, EncryptedStatement {
	// nothing unique to EAS
}
