/*
 * Holds a private key and its X509Certificate chain as IdentityFactory supplies them; every
 * certificate accessor reads the first chain element, so an empty chain makes them throw
 * ArrayIndexOutOfBoundsException.
 */
package com.tibco.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain (own certificate first); the same certificate serves
 * for encryption and signing.
 */
public class Identity {

    private final PrivateKey mKey;
    private final X509Certificate[] mChain;

    Identity(PrivateKey key, X509Certificate[] chain) {
        mKey = key;
        mChain = chain;
    }

    public Cert getEncryptionCertificate() {
        return new Cert(mChain[0]);
    }

    public Cert getSigningCertificate() {
        return new Cert(mChain[0]);
    }

    public Cert[] getEncryptionCertChain() {
        // New Cert wrappers are built on each call, but they share the chain's certificate
        // objects.
        Cert[] out = new Cert[mChain.length];
        for (int i = 0; i < mChain.length; i++) out[i] = new Cert(mChain[i]);
        return out;
    }

    public PrivateKey getPrivateKey() {
        return mKey;
    }

    public X509Certificate[] getCertificateChain() {
        // The array is cloned, so a caller that changes the returned array leaves the held chain
        // untouched.
        return mChain.clone();
    }
}
