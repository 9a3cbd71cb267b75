/*
 * Public entry point for wrapping an existing X509Certificate in a Cert.
 */
package com.tibco.security;

import java.security.cert.X509Certificate;

/**
 * Makes Cert objects.
 */
public class CertFactory {

    public static Cert createCert(X509Certificate certificate) {
        return new Cert(certificate);
    }
}
