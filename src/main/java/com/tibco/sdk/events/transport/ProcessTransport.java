package com.tibco.sdk.events.transport;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTransport;

/**
 * A Transport class for SDK Process Endpoints (Standalone). This class simply
 * manages a Tibrv ProcessTransport and queue.
 */
public class ProcessTransport extends BaseTransport {

    /**
     * Constructor.
     * 
     * @param appName
     *            application name
     */
    public ProcessTransport(String appName) {
        // Empty strings here leave service, network and daemon null in the base constructor.
        super(appName, "", "", "");
    }

    /**
     * initialize
     * 
     * @param clientName
     *            is ignored
     * @throws TibrvException
     */
    @Override
    public synchronized void initialize(String clientName)
            throws TibrvException {
        if (transport == null || queue == null) {
            // The shared process transport is used; the client name is ignored.
            this.transport = Tibrv.processTransport();
            this.queue = new TibrvQueue();
        }
    }

    /**
     * getActiveTransport
     * 
     * @return The managed process transport object
     */
    @Override
    public TibrvTransport getActiveTransport() {
        return getTransport();
    }

    /**
     * getTransport
     * 
     * @return The managed process transport object
     */
    @Override
    public TibrvTransport getTransport() {
        return transport;
    }

    /**
     * getQueue
     * 
     * @return The managed queue object
     */
    @Override
    public TibrvQueue getQueue() {
        return queue;
    }

    /**
     * releaseTransports. Only the queue is destroyed; the process transport
     * is kept.
     */
    @Override
    public void releaseTransports() {
        // This assumes initialize has run, since a null queue would fail here; the process
        // transport is not destroyed.
        queue.destroy();
        queue = null;
    }

}
