package com.tibco.sdk.events.transport;

import com.tibco.sdk.events.MRvSession;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

/**
 * The base transport class for the
 * {@link com.tibco.sdk.events.MRvSession MRvSessions} endpoints. It creates
 * either an rva or an rvd transport.
 */
public class RvaTransport extends BaseTransport {

    /**
     * Constructor for an rvd transport.
     */
    public RvaTransport(String session, String svc, String nw, String dmn) {
        super(session, svc, nw, dmn);
    }

    /**
     * 
     * @param name
     *            name of the session
     * @param maxPending
     *            Max pending msgs for a send.
     */
    public RvaTransport(String name, String clientName, int maxPending) {
        super(name, clientName, maxPending);
    }

    /**
     * 
     * @param name
     *            name of the session
     * @param maxPending
     *            Max pending msgs for a send.
     */
    public RvaTransport(String name, String clientName, int maxPending,
            boolean persistent) {
        super(name, clientName, maxPending, persistent);
    }

    /**
     * 
     * constructor
     */
    public RvaTransport(String name) {
        this(name, null, null, null);
    }

    /**
     * initialize
     * 
     * @param clientName
     * @throws TibrvException
     */
    @Override
    public synchronized void initialize(String clientName)
            throws TibrvException {
        // Creation runs only once until the transports are released; the method is synchronized so
        // concurrent callers cannot build two.
        if (transport == null) {
            this.transport = createTransport();
            this.transport.setDescription(clientName);
            // Subclasses that layer over an rvd transport set it in createTransport, so its
            // description is set here as well.
            if (rvdTransport != null) {
                rvdTransport.setDescription(clientName);
            }
            this.queue = new TibrvQueue();
        }
    }

    protected TibrvTransport createTransport() throws TibrvException {
        // Port mode is set only by the description and max-pending constructors; the others build
        // an rvd transport from service, network and daemon.
        if (usesPort) {
            if (batched) {
                return new TibrvRvaTransport(description, maxPending,
                        persistent);
            } else {
                return new TibrvRvaTransport(description, maxPending);
            }
        } else {
            // When a session ticket is present it is passed to the rvd transport.
            if (MRvSession.getEmbeddedTicket() != null) {
                return new TibrvRvdTransport(service, network, daemon,
                        MRvSession.getEmbeddedTicket());
            } else {
                return new TibrvRvdTransport(service, network, daemon);
            }
        }
    }

}
