/*
 * Stand-in (stubs/) for the maker's JMS SSL settings: the SecureRandom used by SSL connections,
 * and the translation of the "com.tibco.tibjms.ssl.*" properties and server URLs onto the
 * ActiveMQ client's SSL connection factory.
 */
package com.tibco.tibjms;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.ActiveMQSslConnectionFactory;

public class TibjmsSSL {

    private static SecureRandom sSecureRandom;

    public static void setSecureRandom(SecureRandom random) {
        sSecureRandom = random;
    }

    public static SecureRandom getSecureRandom() {
        return sSecureRandom;
    }

    /**
     * The broker URL for a server URL: "host:port" gets "tcp://", a comma-separated list of
     * servers becomes a failover list, and with host verification off "ssl" URLs skip the host
     * name check.
     */
    static String brokerURL(String serverUrl, Map ssl) {
        boolean noNameCheck = ssl != null && (Boolean.FALSE.equals(ssl.get("com.tibco.tibjms.ssl.enable_verify_hostname"))
            || Boolean.FALSE.equals(ssl.get("com.tibco.tibjms.ssl.enable_verify_host")));
        String[] urls = serverUrl.split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            String u = urls[i].trim();
            if (u.indexOf("://") < 0) u = "tcp://" + u;
            if (noNameCheck && u.startsWith("ssl://")) u += (u.indexOf('?') < 0 ? "?" : "&") + "verifyHostName=false";
            if (i > 0) sb.append(',');
            sb.append(u);
        }
        return urls.length > 1 ? "failover:(" + sb + ")" : sb.toString();
    }

    /**
     * Applies the SSL properties: "identity" (a PKCS12 or JKS key store file) with "password",
     * "trusted_certs" (a collection of PEM or DER certificate files) and "enable_verify_host"
     * (false: the server's certificate is not checked).
     */
    static void configure(ActiveMQSslConnectionFactory factory, Map ssl) throws JMSException {
        if (ssl == null) return;
        try {
            KeyManager[] keys = null;
            Object identity = ssl.get("com.tibco.tibjms.ssl.identity");
            if (identity != null) {
                Object pw = ssl.get("com.tibco.tibjms.ssl.password");
                char[] password = pw == null ? new char[0] : pw.toString().toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(identity.toString());
                try {
                    ks.load(in, password);
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                keys = kmf.getKeyManagers();
            }
            TrustManager[] trust = null;
            if (Boolean.FALSE.equals(ssl.get("com.tibco.tibjms.ssl.enable_verify_host"))) {
                trust = new TrustManager[] {new TrustAll()};
            } else if (ssl.get("com.tibco.tibjms.ssl.trusted_certs") instanceof Collection) {
                KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
                ts.load(null, null);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                int n = 0;
                for (Iterator it = ((Collection) ssl.get("com.tibco.tibjms.ssl.trusted_certs")).iterator(); it.hasNext();) {
                    InputStream in = new FileInputStream(it.next().toString());
                    try {
                        for (Iterator c = cf.generateCertificates(in).iterator(); c.hasNext();) {
                            ts.setCertificateEntry("trusted" + (n++), (Certificate) c.next());
                        }
                    } finally {
                        in.close();
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                trust = tmf.getTrustManagers();
            }
            factory.setKeyAndTrustManagers(keys, trust, sSecureRandom);
        } catch (Exception e) {
            JMSSecurityException jmse = new JMSSecurityException("Invalid SSL settings: " + e);
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    private static class TrustAll implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
