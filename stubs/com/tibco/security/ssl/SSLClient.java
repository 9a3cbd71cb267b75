/*
 * Stand-in (stubs/) for the maker's SSL client: HTTPS connections over JSSE with the client's
 * identity, trusted certificates and cipher suites.
 */
package com.tibco.security.ssl;

import com.tibco.security.Identity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLClient {

    private final SSLSocketFactory mFactory;

    SSLClient(Identity identity, DefaultCertificateVerifier verifier, int[] cipherSuites)
            throws GeneralSecurityException {
        KeyManager[] keyManagers = null;
        if (identity != null) {
            char[] pass = new char[0];
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try {
                ks.load(null, null);
            } catch (IOException e) {
                throw new GeneralSecurityException(e.toString());
            }
            ks.setKeyEntry("identity", identity.getPrivateKey(), pass, identity.getCertificateChain());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            keyManagers = kmf.getKeyManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers, verifier == null ? null : verifier.getTrustManagers(), null);
        List names = new ArrayList();
        for (int i = 0; cipherSuites != null && i < cipherSuites.length; i++) {
            try {
                names.add(SSLConstants.getSuiteName(cipherSuites[i]));
            } catch (IllegalArgumentException e) {
                // a suite unknown here is left out
            }
        }
        mFactory = new SuiteFactory(ctx.getSocketFactory(), (String[]) names.toArray(new String[names.size()]));
    }

    /** An HTTPS connection to https://host:port/path through this client's SSL settings. */
    public HttpURLConnection createURLConnection(String host, Integer port, String path, Object options)
            throws IOException {
        URL url = new URL("https", host, port.intValue(), "/" + (path == null ? "" : path));
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setSSLSocketFactory(mFactory);
        return c;
    }

    /** Enables only the chosen suites (all supported ones when none was chosen) on each socket. */
    private static class SuiteFactory extends SSLSocketFactory {
        private final SSLSocketFactory mDelegate;
        private final String[] mSuites;

        SuiteFactory(SSLSocketFactory delegate, String[] suites) {
            mDelegate = delegate;
            List usable = new ArrayList(Arrays.asList(suites));
            usable.retainAll(Arrays.asList(delegate.getSupportedCipherSuites()));
            mSuites = usable.isEmpty() ? delegate.getDefaultCipherSuites()
                : (String[]) usable.toArray(new String[usable.size()]);
        }

        private Socket setup(Socket s) {
            ((SSLSocket) s).setEnabledCipherSuites(mSuites);
            return s;
        }

        public String[] getDefaultCipherSuites() {
            return mSuites.clone();
        }

        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        public Socket createSocket() throws IOException {
            return setup(mDelegate.createSocket());
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return setup(mDelegate.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return setup(mDelegate.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return setup(mDelegate.createSocket(host, port, local, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return setup(mDelegate.createSocket(host, port));
        }

        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return setup(mDelegate.createSocket(host, port, local, localPort));
        }
    }
}
