/*
 * Builds Identity objects by three routes: from a loaded KeyStore; from a PKCS#12 stream, which is
 * loaded into a KeyStore and then passed to the KeyStore route; or from a PK opened with a
 * password together with caller-supplied certificates. Every failure is reported as
 * AXSecurityException.
 */
package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Makes identities from key stores, PKCS#12 files, or a private key with its certificates.
 */
public class IdentityFactory {

    /** The first key entry of a loaded key store, its key opened with password. */
    public static Identity createIdentity(KeyStore store, char[] password) throws AXSecurityException {
        try {
            // Aliases are visited in the order the store enumerates them, and the first key entry
            // wins; any later key entries are ignored.
            for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    // A null password is replaced by an empty one. A secret-key entry also counts
                    // as a key entry; its key fails the PrivateKey cast, and the
                    // ClassCastException catch turns that into an AXSecurityException.
                    PrivateKey key = (PrivateKey) store.getKey(alias, password == null ? new char[0] : password);
                    Certificate[] chain = store.getCertificateChain(alias);
                    X509Certificate[] x509 = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) x509[i] = (X509Certificate) chain[i];
                    return new Identity(key, x509);
                }
            }
            throw new AXSecurityException("no private key in the key store");
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new AXSecurityException("cannot read the identity", e);
        }
    }

    /** An identity from a stream of the given format; only "PKCS12" can be read here. */
    public static Identity createIdentity(InputStream in, String format, char[] password) throws AXSecurityException {
        // The format test ignores case, so pkcs12 is accepted; any other name fails before the
        // stream is read.
        if (!"PKCS12".equalsIgnoreCase(format)) {
            throw new AXSecurityException("unsupported identity format: " + format);
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            return createIdentity(store, password);
        } catch (GeneralSecurityException | IOException e) {
            throw new AXSecurityException("cannot read the identity", e);
        }
    }

    /** An identity of an opened private key and its certificates (own certificate first). */
    public static Identity createIdentity(PK key, char[] password, Cert[] certs, Object options)
            throws AXSecurityException {
        // The key is opened first, so a wrong password is reported before a missing certificate;
        // options is never read.
        PK opened = key.getPrivateKey(password);
        if (certs == null || certs.length == 0) throw new AXSecurityException("no certificate");
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) chain[i] = certs[i].getCertificate();
        return new Identity(opened.getKey(), chain);
    }
}
