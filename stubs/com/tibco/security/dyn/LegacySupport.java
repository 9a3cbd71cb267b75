/*
 * Stand-in (stubs/) for the maker's per-application key support: each application (by its path) has
 * one symmetric key, made on first use, and a thread works inside one application's context between
 * startApplicationContext and endApplicationContext.
 */
package com.tibco.security.dyn;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class LegacySupport {

    private static final Map<String, byte[]> sKeys = new HashMap<>();
    private static final ThreadLocal<String> sCurrent = new ThreadLocal<>();

    /** The application's key: the given one when it has none yet (a new random one when none given). */
    public static synchronized byte[] initApplicationContext(String application, byte[] key) {
        byte[] k = sKeys.get(application);
        if (k == null) {
            k = key;
            if (k == null) {
                k = new byte[16];
                new SecureRandom().nextBytes(k);
            }
            sKeys.put(application, k);
        }
        return k;
    }

    public static void startApplicationContext(String application) {
        initApplicationContext(application, null);
        sCurrent.set(application);
    }

    public static void endApplicationContext(String application) {
        if (application == null || application.equals(sCurrent.get())) {
            sCurrent.remove();
        }
    }
}
