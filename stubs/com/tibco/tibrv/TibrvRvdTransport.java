// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Transport over the bus daemon named by a daemon address ("tcp:7500", "tcp:host:7500"). */
public class TibrvRvdTransport extends TibrvNetTransport {
    private final String daemon;

    public TibrvRvdTransport() throws TibrvException {
        this(null, null, null);
    }

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        this(service, network, daemon, null);
    }

    /** The fourth argument (a ticket or client parameters) does not change the delivery here. */
    public TibrvRvdTransport(String service, String network, String daemon, String ticket) throws TibrvException {
        // Here the network argument is only kept for getNetwork; in the library it selects the
        // network and multicast groups used.
        super(service, network, (String) parseDaemon(daemon)[0], (Integer) parseDaemon(daemon)[1]);
        this.daemon = daemon;
    }

    public String getService() {
        return service;
    }

    public String getNetwork() {
        return network;
    }

    public String getDaemon() {
        return daemon;
    }
}
