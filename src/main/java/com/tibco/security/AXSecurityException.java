/*
 * Checked exception raised by the certificate, key, identity and encryption helpers in this
 * package, usually wrapping the underlying JCA exception as its cause.
 */
package com.tibco.security;

/**
 * Checked failure of an encryption, decryption or certificate operation.
 */
public class AXSecurityException extends Exception {

    public AXSecurityException(String message) {
        super(message);
    }

    public AXSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
