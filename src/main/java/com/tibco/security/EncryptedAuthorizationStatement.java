/*
 * Combines the authorization-statement and encrypted-statement types without adding any members.
 */
package com.tibco.security;

public interface EncryptedAuthorizationStatement extends AuthorizationStatement, EncryptedStatement {
	// nothing unique to EAzS
}
