// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.Hashtable;

/**
 * Transport over a message server URL ("tcp://host:port", first of a comma list); here it reaches
 * the same bus daemon as the other transports at that host and port. Client id, user, password
 * and SSL parameters are taken but not checked.
 */
public class TibrvJMSTransport extends TibrvNetTransport {
    public TibrvJMSTransport() throws TibrvException {
        this(null, null, null, null, null, false);
    }

    public TibrvJMSTransport(String serverUrl, String clientId, String userName, String password,
            Hashtable sslParams, boolean flag) throws TibrvException {
        super(null, null, (String) parseDaemon(first(serverUrl))[0], (Integer) parseDaemon(first(serverUrl))[1]);
    }

    private static String first(String url) {
        return url == null ? null : url.split(",")[0];
    }

    /** Gives a connection that works: the current one, or a new one to the same daemon. */
    public void recoverConnection() throws TibrvException {
        // Here this only checks validity and never opens a new connection.
        check();
    }
}
