/*
 * Collects trusted certificates in a KeyStore of the platform's default type, which load(null,
 * null) starts empty and in memory.
 */
package com.tibco.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A set of trusted certificates, held in an in-memory key store.
 */
public class TrustedCerts {

    private final KeyStore mStore;
    private int mCount;

    TrustedCerts() throws AXSecurityException {
        try {
            mStore = KeyStore.getInstance(KeyStore.getDefaultType());
            mStore.load(null, null);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new AXSecurityException("cannot create the trusted certificates", e);
        }
    }

    public void addCertificate(Cert cert) throws AXSecurityException {
        try {
            // Aliases run trusted0, trusted1 and so on; the counter advances even when the add
            // fails, and the same certificate added twice gets two entries.
            mStore.setCertificateEntry("trusted" + (mCount++), cert.getCertificate());
        } catch (GeneralSecurityException e) {
            throw new AXSecurityException("cannot add the certificate", e);
        }
    }

    /**
     * The live store is returned, so entries added through it become part of this set.
     */
    public KeyStore getKeyStore() {
        return mStore;
    }
}
