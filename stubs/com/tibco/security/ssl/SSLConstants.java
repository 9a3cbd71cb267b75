/*
 * Stand-in (stubs/) for the maker's SSL constants: cipher suites are numbered by their standard
 * two-byte TLS registry codes; this table holds the suites that the JDK's JSSE offers.
 */
package com.tibco.security.ssl;

import java.util.HashMap;
import java.util.Map;

public class SSLConstants {

    private static final Object[][] SUITES = {
        {"TLS_AES_128_GCM_SHA256", 0x1301}, {"TLS_AES_256_GCM_SHA384", 0x1302},
        {"TLS_CHACHA20_POLY1305_SHA256", 0x1303},
        {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B}, {"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C},
        {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F}, {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030},
        {"TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA9},
        {"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA8},
        {"TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCAA},
        {"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E}, {"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F},
        {"TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00A2}, {"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 0x00A3},
        {"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023}, {"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024},
        {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027}, {"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028},
        {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067}, {"TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B},
        {"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040}, {"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006A},
        {"TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02D}, {"TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02E},
        {"TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 0xC031}, {"TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 0xC032},
        {"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 0xC025}, {"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 0xC026},
        {"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 0xC029}, {"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 0xC02A},
        {"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009}, {"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A},
        {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013}, {"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014},
        {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033}, {"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039},
        {"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032}, {"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038},
        {"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xC004}, {"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xC005},
        {"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xC00E}, {"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xC00F},
        {"TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C}, {"TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D},
        {"TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C}, {"TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D},
        {"TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F}, {"TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035},
        {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A},
    };

    private static final Map BY_CODE = new HashMap();
    private static final Map BY_NAME = new HashMap();
    static {
        for (int i = 0; i < SUITES.length; i++) {
            BY_CODE.put(SUITES[i][1], SUITES[i][0]);
            BY_NAME.put(SUITES[i][0], SUITES[i][1]);
        }
    }

    /** The JSSE name of a suite code; an unknown code is an IllegalArgumentException. */
    public static String getSuiteName(int suite) {
        String name = (String) BY_CODE.get(Integer.valueOf(suite));
        if (name == null) throw new IllegalArgumentException("Unknown cipher suite: " + suite);
        return name;
    }

    /** The code of a JSSE suite name, or -1 when it has none here. */
    public static int getSuiteCode(String name) {
        Integer code = (Integer) BY_NAME.get(name);
        return code == null ? -1 : code.intValue();
    }
}
