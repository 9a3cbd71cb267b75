// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Transport over the bus daemon at a host and port (default 7600), on the default service. */
public class TibrvRvaTransport extends TibrvNetTransport {
    public TibrvRvaTransport() throws TibrvException {
        this(null, 7600);
    }

    public TibrvRvaTransport(String host) throws TibrvException {
        this(host, 7600);
    }

    public TibrvRvaTransport(String host, int port) throws TibrvException {
        super(null, null, host, port);
    }

    /** The third argument (a batch size) does not change the delivery here. */
    public TibrvRvaTransport(String host, int port, int batchSize) throws TibrvException {
        this(host, port);
    }

    /** The third argument (a connection flag) does not change the delivery here. */
    public TibrvRvaTransport(String host, int port, boolean flag) throws TibrvException {
        this(host, port);
    }

    public String getHostName() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
