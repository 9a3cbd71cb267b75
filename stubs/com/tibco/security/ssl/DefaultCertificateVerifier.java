/*
 * Stand-in (stubs/) for the maker's certificate verifier: a peer is trusted when its chain leads
 * to one of the trusted certificates (JSSE PKIX trust manager over them).
 */
package com.tibco.security.ssl;

import com.tibco.security.TrustedCerts;

import java.security.GeneralSecurityException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DefaultCertificateVerifier {

    private final TrustManager[] mTrustManagers;

    /** The second argument (extra verification options) is not used. */
    public DefaultCertificateVerifier(TrustedCerts trusted, Object options) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted.getKeyStore());
        mTrustManagers = tmf.getTrustManagers();
    }

    TrustManager[] getTrustManagers() {
        return mTrustManagers;
    }
}
