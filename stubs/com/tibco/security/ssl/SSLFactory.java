/*
 * Stand-in (stubs/) for the maker's SSL factory over JSSE: the cipher suites on offer and SSL
 * clients made from an identity, a verifier and a suite list.
 */
package com.tibco.security.ssl;

import com.tibco.security.Identity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SSLFactory {

    private static final SSLFactory INSTANCE = new SSLFactory();

    public static SSLFactory getInstance() {
        return INSTANCE;
    }

    /** Codes (see SSLConstants) of the suites that this JVM supports. */
    public int[] getSupportedCipherSuites() {
        List codes = new ArrayList();
        String[] names = defaultContext().getSupportedSSLParameters().getCipherSuites();
        for (int i = 0; i < names.length; i++) {
            int code = SSLConstants.getSuiteCode(names[i]);
            if (code >= 0) codes.add(Integer.valueOf(code));
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) result[i] = ((Integer) codes.get(i)).intValue();
        return result;
    }

    public boolean isCipherSuiteSupported(int suite) {
        int[] supported = getSupportedCipherSuites();
        for (int i = 0; i < supported.length; i++) {
            if (supported[i] == suite) return true;
        }
        return false;
    }

    /**
     * A client that presents identity (may be null), trusts what verifier trusts (null: the JVM's
     * default trust store) and enables only the given suites. The last argument is not used.
     */
    public SSLClient createSSLClient(Identity identity, DefaultCertificateVerifier verifier, int[] cipherSuites,
            Object options) throws GeneralSecurityException {
        return new SSLClient(identity, verifier, cipherSuites);
    }

    private static SSLContext defaultContext() {
        try {
            return SSLContext.getDefault();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
