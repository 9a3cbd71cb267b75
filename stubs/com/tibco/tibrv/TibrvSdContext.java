// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/**
 * Secure-daemon context: keeps the daemon certificate and the user identity (name and password,
 * or certificate and key) given to it; it makes no check of its own.
 */
public final class TibrvSdContext {
    public static final String TIBRV_SECURE_DAEMON_ANY_NAME = "*";
    public static final String TIBRV_SECURE_DAEMON_ANY_CERT = "*";

    private static final java.util.Map<String, String> daemonCerts = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile String userName;
    private static volatile String password;
    private static volatile Object userCert;

    private TibrvSdContext() {
    }

    public static void setDaemonCert(String daemonName, String certificate) throws TibrvException {
        daemonCerts.put(daemonName, certificate);
    }

    public static void setUserNameWithPassword(String name, String pwd) throws TibrvException {
        userName = name;
        password = pwd;
    }

    public static void setUserCertWithKey(String certWithKey, String pwd) throws TibrvException {
        userCert = certWithKey;
        password = pwd;
    }

    public static void setUserCertWithKeyBin(byte[] certWithKey, String pwd) throws TibrvException {
        userCert = certWithKey;
        password = pwd;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }
}
