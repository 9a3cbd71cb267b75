package com.tibco.sdk.events.transport;

import com.tibco.sdk.MRuntimeException;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

/**
 * An abstract class from which the various transports are derived. It holds
 * the transport, the rvd transport and the queue used by the endpoints.
 */
public abstract class BaseTransport {

    // values needed to open a rv session
    protected String sessionName = null;
    protected String service = null;
    protected String network = null;
    protected String daemon = null;

    protected TibrvTransport transport = null;

    protected TibrvQueue queue = null;

    protected TibrvRvdTransport rvdTransport = null;

    protected String sessionId = null;

    /* values for initiating a TibrvRvaTransport */
    protected String description;
    protected int maxPending;
    protected boolean persistent = false;

    // flag to know if we should use port object or standard transport object
    protected boolean usesPort = false;

    boolean batched = false;

    protected BaseTransport(String name, String svc, String nw, String dmn) {
        // An empty or null session name is rejected, but a name of only spaces passes this check.
        if (null == name || name.equals("")) {
            throw new MRuntimeException("AESDKJ-0409", "MRvSession name");
        }
        // Blank or whitespace-only service, network and daemon values stay null rather than being
        // stored.
        if (name != null && name.trim().length() > 0) {
            this.sessionName = name;
        }
        if (svc != null && svc.trim().length() > 0) {
            this.service = svc;
        }
        if (nw != null && nw.trim().length() > 0) {
            this.network = nw;
        }
        if (dmn != null && dmn.trim().length() > 0) {
            this.daemon = dmn;
        }
    }

    protected BaseTransport(String name, String description, int maxPending) {
        if (null == name || name.equals("")) {
            throw new MRuntimeException("AESDKJ-0409", "MRvSession name");
        }
        this.sessionName = name;
        this.description = description;
        // Negative max pending values are clamped to 0.
        this.maxPending = maxPending > 0 ? maxPending : 0;
        this.usesPort = true;
    }

    protected BaseTransport(String name, String description, int maxPending,
            boolean persistent) {
        if (null == name || name.equals("")) {
            throw new MRuntimeException("AESDKJ-0409", "MRvSession name");
        }
        this.sessionName = name;
        this.description = description;
        this.maxPending = maxPending > 0 ? maxPending : 0;

        this.persistent = persistent;
        this.usesPort = true;
        // Only this constructor sets the batched flag, which selects the rva transport form that
        // takes the persistent flag.
        this.batched = true;
    }

    /**
     * getService
     * 
     * @return service
     */
    public String getService() {
        return service;
    }

    /**
     * getSessionName
     * 
     * @return sessionName
     */
    public String getSessionName() {
        return sessionName;
    }

    /**
     * getNetwork
     * 
     * @return network
     */
    public String getNetwork() {
        return network;
    }

    /**
     * getDaemon
     * 
     * @return daemon
     */
    public String getDaemon() {
        return daemon;
    }

    /**
     * getDescription
     * 
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * getMaxPending
     * 
     * @return maxPending
     */
    public int getMaxPending() {
        return maxPending;
    }

    /**
     * isUsesPort
     * 
     * @return usesPort
     */
    public boolean isUsesPort() {
        return usesPort;
    }

    /**
     * releaseTransports
     */
    public void releaseTransports() {

        // The main transport is destroyed before the rvd transport it may be built on, and the
        // queue last; all three fields are then cleared so initialize can run again.
        if (transport != null) {
            transport.destroy();
        }

        if (rvdTransport != null) {
            rvdTransport.destroy();
        }
        if (queue != null) {
            queue.destroy();
        }
        rvdTransport = null;
        transport = null;
        queue = null;
    }

    /**
     * Creates the transport and the queue.
     * 
     * @throws TibrvException
     */
    public abstract void initialize(String clientName) throws TibrvException;

    /**
     * getActiveTransport
     * 
     * @return the rvd transport if there is one, otherwise the transport
     */
    public TibrvTransport getActiveTransport() {
        // For layered transports the underlying rvd transport is returned in preference to the
        // outer one.
        return rvdTransport == null ? transport : rvdTransport;
    }

    /**
     * getTransport
     * 
     * @return TibrvTransport
     */
    public TibrvTransport getTransport() {
        return transport;
    }

    /**
     * getQueue
     * 
     * @return TibrvQueue
     */
    public TibrvQueue getQueue() {
        return queue;
    }

    /**
     * setSessionId
     * 
     * @param id
     *            session id
     */
    public void setSessionId(String id) {
        this.sessionId = id;
    }
}
