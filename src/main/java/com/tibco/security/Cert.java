/*
 * Thin wrapper around one X509Certificate; the package-private constructor means instances come
 * from factories and helpers in this package.
 */
package com.tibco.security;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate.
 */
public class Cert {

    private final X509Certificate mCertificate;

    Cert(X509Certificate certificate) {
        mCertificate = certificate;
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }
}
