/*
 * Wraps either a ready PrivateKey or raw PKCS#8 bytes, with exactly one of the two fields set
 * depending on the constructor used. getPrivateKey turns the bytes into a new PK that holds a
 * ready key, and getKey hands that key to IdentityFactory.
 */
package com.tibco.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A private key: either a usable key, or a shrouded (password-encrypted PKCS#8) one that
 * getPrivateKey opens.
 */
public class PK {

    private final PrivateKey mKey;
    private final byte[] mEncoded;

    PK(PrivateKey key) {
        mKey = key;
        mEncoded = null;
    }

    PK(byte[] encoded) {
        mKey = null;
        mEncoded = encoded;
    }

    PrivateKey getKey() {
        return mKey;
    }

    /** The usable key, decrypting a shrouded key with password (a plain PKCS#8 key needs none). */
    public PK getPrivateKey(char[] password) throws AXSecurityException {
        // A ready key needs no password, and the same object is returned.
        if (mKey != null) return this;
        try {
            PKCS8EncodedKeySpec spec;
            try {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(mEncoded);
                // a PBES2 key names its actual scheme in its parameters
                String alg = info.getAlgName();
                if (alg.equals("PBES2") || alg.equals("1.2.840.113549.1.5.13")) alg = info.getAlgParameters().toString();
                SecretKeyFactory skf = SecretKeyFactory.getInstance(alg);
                Cipher c = Cipher.getInstance(alg);
                c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
                spec = info.getKeySpec(c);
            } catch (java.io.IOException notEncrypted) {
                spec = new PKCS8EncodedKeySpec(mEncoded);
            }
            // Key algorithms are tried in this order, and the first KeyFactory that accepts the
            // spec wins; a key that none of them accepts ends in the unknown-algorithm error.
            String[] algorithms = {"RSA", "DSA", "EC"};
            for (int i = 0; i < algorithms.length; i++) {
                try {
                    return new PK(KeyFactory.getInstance(algorithms[i]).generatePrivate(spec));
                } catch (GeneralSecurityException e) {
                    // try the next key algorithm
                }
            }
            throw new AXSecurityException("unknown private key algorithm");
        } catch (GeneralSecurityException e) {
            throw new AXSecurityException("cannot open the private key", e);
        }
    }
}
