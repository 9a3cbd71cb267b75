/*
 * Holds a subscriber's endpoint spec and its EventEndpoint consumer, and forwards lifecycle,
 * listener and property calls to that consumer. The constructor that takes a spec validates it
 * through the overridable init; a subclass such as MSubscriber uses that hook to create
 * m_consumer. The received-message count is kept per source and is also added to the registry's
 * total.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.events.rv.RvDelegatingSubscriber;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Event source for subscribers that delegates to an <code>EventEndpoint</code> consumer.
 */
public class MSubscriberEventSource extends MEventSource {
    protected EventEndpoint m_consumer;
    protected MEndpointSpec m_endpointSpec;
    protected Vector m_classNames;
    protected MApp m_app;
    protected int m_messageFormat = 2;
    protected long m_numMessagesReceived;
    protected boolean m_autoConfirm = true;
    
    protected MSubscriberEventSource(MComponentRegistry registry, String name) {
        super(registry, name);
    }

    /**
     * init runs before m_autoConfirm is assigned, and a subclass override of init runs here as
     * well. On any MException or RuntimeException the component is removed and the exception
     * rethrown.
     */
    protected MSubscriberEventSource(MComponentRegistry registry, String name, MEndpointSpec spec, boolean confirm) throws MException {
        super(registry, name);
        try {
            init(registry, spec, false, confirm);
        } catch (MException e) {
            this.remove();
            throw e;
        }
        catch (RuntimeException e) {
            this.remove();
            throw e;
        }
        m_autoConfirm = confirm;
    }
       
    protected MSubscriberEventSource(String name) {
        super(name);
    }
 
    /**
     * The consumer is started before the source is marked active.
     */
    public void activate() throws MException {
    	m_consumer.start();
        super.activate();
    }
    
    public void deactivate() throws MException {
    	// deactivate pauses the consumer, whereas suspend stops it; both then run the same
    	// superclass deactivation.
    	m_consumer.pause();
        super.deactivate();
    }
    
    /**
     * Stops the underlying <code>EventEndpoint</code> and deactivates this
     * event source.
     *
     * @throws MException if a problem occurs while stopping the endpoint.
     */
    public void suspend() throws MException {
        m_consumer.stop();
        super.deactivate();
    }
    
    public void noAutoConfirm() throws MException {
        // If connect throws, m_autoConfirm stays true.
        m_consumer.connect();
        m_autoConfirm = false;
    }
 
    // ************************************************
    // Properties
    // ************************************************

    public int getMessageFormat() {
        return m_messageFormat;
    }

    public String getDestinationName() {
        return m_consumer.getDestinationName();
    }
        
    public MSession getSession() {
    	return m_consumer.getSession();
    }
    
    public int getDeliveryMode() {
    	return m_consumer.getDeliveryMode();
    }
    
    public void addListener(MEventListener listener) {
        m_consumer.setEventListener(listener);
    }
    
    /**
     * Returns an enumeration of listeners attached to this subscriber.
     */
    public Enumeration getListeners() {
        return m_consumer.getListeners();
    }
    
    public boolean hasListeners() {
        // Reports the consumer's active state, not whether any listener is attached.
        return m_consumer.isActive();
    }
    
    public MEventListener removeListener(MEventListener lis) {
        return m_consumer.removeListener(lis);
    }
    
    /**
     * The rules are: a non-null registry, a non-null session name that names a registered
     * component, and a timeout of at least -1, so -1 passes and -2 fails with AESDKJ-0425. The
     * spec is cloned only when isClone is false.
     */
    protected void init(MComponentRegistry registry, MEndpointSpec spec, boolean isClone, boolean autoConfirm) throws MException {
        if (registry == null)
            throw new MInvalidInputException("AESDKJ-0409", "MComponentRegistry");
        
        if (spec.sessionName == null) {
            throw new MInvalidInputException("AESDKJ-0409", "Session name");
        }
        
        MSession session = (MSession) registry.getComponent(spec.sessionName);
        if (session == null) {
            throw new MInvalidInputException("AESDKJ-0409", "MSession");
        }
        if (spec.timeout < -1) {
            throw new MInvalidInputException("AESDKJ-0425", (spec.timeout + "(timeout)"));
        }
        if (! isClone) {
            m_endpointSpec = (MEndpointSpec) spec.clone();
        }
    }
    
    public long getNumMessagesReceived() {
        return m_numMessagesReceived;
    }
    
    /**
     * Increments count by one, returns count*/
    public synchronized long incrementMessagesReceivedCount() {
    	// The method is synchronized, so concurrent calls each add exactly one to this source's
    	// count; the registry total is also incremented on every call.
    	getRegistry().incrementTotalMessagesReceived();
        return ++m_numMessagesReceived;
    }
    
    public boolean isValidating() {
        // Only a Rendezvous consumer is asked; any other type always reports true.
        if (m_consumer.getType() == 0)
            return ((RvDelegatingSubscriber) m_consumer).isExplicitConfirm();
        else
            return true;
    }
    
    public void addTPluginName(String tpName) {
    	m_consumer.setSelector(tpName);
    }
    
    public Vector getTPluginNames() {
    	return m_consumer.getMessages();
    }
    
    public void setTPEndpointName(String endptName) {
        m_consumer.applySelector(endptName);
    }
    
    public boolean isAutoConfirm() {
        return m_autoConfirm;
    }
    
    public MEndpointSpec getEndpointSpec() {
        return m_endpointSpec;
    }
 }
