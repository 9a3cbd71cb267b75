/*
 * Marks a Statement as encrypted without adding any members to it.
 */
package com.tibco.security;

public interface EncryptedStatement extends Statement {
	// nothing unique to EncryptedStatement
}
