/*
 * Creates TrustedCerts sets that are empty, filled from a Cert array, or filled from a certificate
 * stream parsed by CertUtils.
 */
package com.tibco.security;

import java.io.InputStream;

/**
 * Makes sets of trusted certificates.
 */
public class TrustedCertsFactory {

    public static TrustedCerts createTrustedCerts() throws AXSecurityException {
        return new TrustedCerts();
    }

    public static TrustedCerts createTrustedCerts(Cert[] certs) throws AXSecurityException {
        TrustedCerts trusted = new TrustedCerts();
        // A null array yields an empty set.
        for (int i = 0; certs != null && i < certs.length; i++) trusted.addCertificate(certs[i]);
        return trusted;
    }

    /** The certificates of a stream; formats "PKCS7", PEM and DER are all read alike. */
    public static TrustedCerts createTrustedCerts(InputStream in, String format) throws AXSecurityException {
        // format is never read, and streamToCerts closes the stream.
        return createTrustedCerts(CertUtils.streamToCerts(in));
    }
}
