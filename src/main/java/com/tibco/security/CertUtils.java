/*
 * Parses certificates from a stream with the standard X.509 CertificateFactory, wraps each one in
 * a Cert, and turns parse failures into AXSecurityException.
 */
package com.tibco.security;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * Certificate reading helpers.
 */
public class CertUtils {

    /** All certificates in a stream of PEM or DER certificates, or of a PKCS#7 bundle; the stream is closed. */
    public static Cert[] streamToCerts(InputStream in) throws AXSecurityException {
        try {
            // generateCertificates reads every certificate in the stream, not only the first; the
            // X.509 factory yields X509Certificate objects, so the cast below holds.
            Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            Cert[] out = new Cert[certs.size()];
            int i = 0;
            for (Iterator it = certs.iterator(); it.hasNext();) {
                out[i++] = new Cert((X509Certificate) it.next());
            }
            return out;
        } catch (CertificateException e) {
            throw new AXSecurityException("cannot read certificates", e);
        } finally {
            // The stream is closed on success and on failure alike; a close error is ignored
            // because the data has already been consumed.
            try {
                in.close();
            } catch (java.io.IOException e) {
                // already read
            }
        }
    }
}
