package com.tibco.sdk.events;

import com.tibco.sdk.MException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This abstract class is the base class for all endpoints (subscribers and
 * invokers). This class provides the common methods required by each endpoint.
 */
public abstract class EventEndpoint implements com.tibco.sdk.Endpoint {

    protected SubscriberDelegate delegate;

    protected MEndpointSpec spec; // cached values

    /**
     * Holds true if the endpoint is started.
     */
    protected volatile boolean started = false;

    /**
     * Holds true for closed endpoints.
     */
    protected boolean closed = false;

    /**
     * Holds true for disposed endpoints.
     */
    protected boolean disposed = false;

    /**
     * Default constructor receives the endpoint specification used to initialize
     * the cached values.
     * 
     * @param spec
     *            endpoint specification
     */
    protected EventEndpoint(MEndpointSpec spec) {
        this.spec = spec;
    }

    /**
     * Start the endpoint. Does nothing if the endpoint is already started.
     * 
     * @exception MException
     *                thrown when the endpoint cannot be activated.
     * @see #pause
     * @see #stop
     * @see #dispatch
     */
    @Override
    public void start() throws MException {
        // The flag makes repeated start calls cheap; activate is reached only on a change from
        // stopped to started.
        if (started) {
            return;
        }
        delegate.activate();
        started = true;
    }

    /**
     * Pause a started endpoint. Does nothing if the endpoint is not started.
     * 
     * @exception MException
     *                thrown when the endpoint cannot be deactivated.
     * @see #start
     * @see #stop
     */
    @Override
    public void pause() throws MException {
        if (!started) {
            return;
        }
        // Pause and stop both clear the started flag, so a later start activates the delegate
        // again whichever one was used.
        delegate.deactivate();
        started = false;
    }

    /**
     * Stop a started endpoint. Does nothing if the endpoint is not started.
     * 
     * @see #start
     * @see #pause
     * @exception MException
     *                thrown when the endpoint cannot be suspended.
     */
    @Override
    public void stop() throws MException {
        if (!started) {
            return;
        }
        // Stop differs from pause only in calling suspend instead of deactivate on the delegate.
        delegate.suspend();
        started = false;
    }

    /**
     * Add an event listener to this endpoint.
     * 
     * @param listener
     *            listener to add to this endpoint
     * @see #getListeners
     * @see #isActive
     * @see MEventListener
     */
    @Override
    public void setEventListener(MEventListener listener) {
        delegate.addListener(listener);
    }

    /**
     * Get the list of event listeners attached to this endpoint.
     * 
     * @return the list of event listeners
     * @see #setEventListener
     * @see #isActive
     * @see MEventListener
     */
    @Override
    public Enumeration getListeners() {
        return delegate.getListeners();
    }

    /**
     * Check if the endpoint has active event listeners.
     * 
     * @return true if there are any event listeners attached to this endpoint.
     * @see #setEventListener
     * @see #getListeners
     * @see MEventListener
     */
    public boolean isActive() {
        return delegate.hasListeners();
    }

    /**
     * Remove an active event listener from the given endpoint.
     * 
     * @param listener
     *            listener to remove
     * @return the listener that was removed.
     * @see #setEventListener
     * @see #getListeners
     * @see MEventListener
     */
    @Override
    public MEventListener removeListener(MEventListener listener) {
        return delegate.removeListener(listener);
    }

    /**
     * Dispatch an event through this endpoint.
     * 
     * @param event
     *            event to dispatch.
     * @see #start
     */
    public void dispatch(MEvent event) {
        delegate.fireEvent(event);
    }

    /**
     * Retrieve the current delivery mode for this endpoint.
     * 
     * @return current delivery mode
     */
    public int getDeliveryMode() {
        return spec.deliveryMode;
    }

    /**
     * Set the destination name for this endpoint.
     * 
     * @param name
     *            destination name used by this endpoint.
     * @see #getDestinationName
     */
    public void setDestinationName(String name) {
        // This writes into the shared specification object, so any other holder of the same spec
        // sees the new name.
        spec.destinationName = name;
    }

    /**
     * Retrieve the current destination name used by this endpoint.
     * 
     * @return the destination name used by this endpoint.
     * @see #setDestinationName
     */
    public String getDestinationName() {
        return spec.destinationName;
    }

    /**
     * Retrieve the session handling the given endpoint.
     * 
     * @return the session handling this endpoint.
     */
    public abstract MSession getSession();

    /**
     * The transport of this endpoint: 0 message bus, 1 JMS, 10 RPC.
     */
    public int getType() {
        return spec.getDefaultMode();
    }

    /**
     * Retrieve the timeout on dispatch for this endpoint.
     * 
     * @return the current timeout value on dispatch.
     * @see #dispatch
     */
    public long getTimeout() {
        return spec.timeout;
    }

    /**
     * Add a class name to the delegate of this endpoint.
     * 
     * @param selector
     *            class name to add.
     * @see #getMessages
     */
    public void setSelector(String selector) {
        // Each call adds another class name to the delegate; earlier ones are kept, so this is not
        // a replacement.
        delegate.addClassName(selector);
    }

    /**
     * Retrieve the class names held by the delegate of this endpoint.
     * 
     * @return the class names
     * @see #setSelector
     */
    public Vector getMessages() {
        return delegate.getClassNames();
    }

    /**
     * Connect this endpoint to its transport.
     * 
     * @throws MException
     *             Thrown to indicate problems using the system.
     */
    public abstract void connect() throws MException;

    /**
     * Query to determine whether this endpoint has been closed.
     * 
     * @return true if the endpoint has been closed, false otherwise.
     */
    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Retrieve the context of this endpoint.
     * 
     * @return context of this endpoint
     */
    @Override
    public Object getContext() {
        return delegate.getContext();
    }

    /**
     * Unlike setSelector, this sets the delegate source name instead of adding to the class name
     * list.
     */
    void applySelector(String newSelector) {
        delegate.setSourceName(newSelector);
    }
}
