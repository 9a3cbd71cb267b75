/*
 * Builds a subscriber that hands its endpoint work to a consumer picked from the endpoint spec's
 * mode: Rendezvous, JMS or RPC. The constructors that take an MApp build a Rendezvous spec in
 * initRvEndpoint and pass it to init. init first lets the superclass validate the spec and then
 * calls createConsumer, which sets m_consumer and m_messageFormat. Most accessors forward to
 * m_consumer, so they work only after createConsumer has assigned it. When validation or init
 * throws, the constructors call remove() and then rethrow.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.amx.RpcSubscriber;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvDelegatingSubscriber;
import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.jms.JmsSubscriber;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Concrete implementation of a subscriber.
 */

public class MSubscriber extends MSubscriberEventSource {
    /**
     * The superclass constructor calls init with isClone false. Because MSubscriber overrides
     * init, that call also reaches createConsumer, and the consumer then receives the superclass's
     * clone of spec.
     */
    public MSubscriber(MComponentRegistry registry, String name, MEndpointSpec spec, boolean autoConfirm) throws MException {
        super(registry, name, spec, autoConfirm);
    }
    
    /**
     * Creates a subscriber for the <code>MApp</code> on the specified session,
     * without a subject name.
     *
     * @param app the application.
     * @param name name of this component.
     * @param tRvSession session to connect to.
     * @param datatype delivery mode of the endpoint.
     * @param check_msgs timeout of the endpoint.
     * @throws MException when input is invalid.  See message text for reason.
     */
    public MSubscriber(MApp app, String name, MRvSession tRvSession, int datatype, int check_msgs)
    throws MException {
        // The registry is read from app only when app is non-null. A null app therefore gets past
        // this call and is rejected by the explicit check inside the try, which also calls
        // remove().
        super((app == null ? null : app.getComponentRegistry()), name);
        try {
            if (app == null)
                throw new MInvalidInputException("AESDKJ-0409", "MApp");
            
            m_app = app;
            
            if (tRvSession == null)
                throw new MInvalidInputException("AESDKJ-0409", "MRvSession");
            
            // Only the session's name goes into the spec; init later looks the session up again by
            // that name in the registry.
            initRvEndpoint(tRvSession.getName(), datatype, null, check_msgs);
        } catch (MException e) {
            remove();
            throw e;
        } catch (RuntimeException e) {
            remove();
            throw e;
        }
    }

    public MSubscriber(MApp app, String name, String sessionname, int datatype, int check_msgs)
        throws MException {
        super((app == null ? null : app.getComponentRegistry()), name);
        // Here the null-app check sits before the try, so this failure throws without calling
        // remove(). The session name is passed on as given, and init rejects it if it is null or
        // not registered.
        if (app == null)
            throw new MInvalidInputException("AESDKJ-0409", "MApp");
        
        try {
            m_app = app;
            
            initRvEndpoint(sessionname, datatype, null, check_msgs);
        } catch (MException e) {
            remove();
            throw e;
        } catch (RuntimeException e) {
            remove();
            throw e;
        }
     }

    /**
     * Creates a <code>MSubscriber</code> on the specified session that listens
     * for messages with a specific subject.
     * 
     * @param app the application.
     * @param name name of this component.
     * @param tRvSession session to connect to.
     * @param datatype delivery mode of the endpoint.
     * @param tRvMsgSubject entire message matching subject.
     * @param check_msgs timeout of the endpoint.
     * @throws MException when input is invalid.  See message text for reason.
     */
    public MSubscriber(MApp app, String name, MRvSession tRvSession,
        int datatype, String tRvMsgSubject, int check_msgs)
        throws MException {
        super((app == null ? null : app.getComponentRegistry()), name);
        try {
            if (app == null)
                throw new MInvalidInputException("AESDKJ-0409", "MApp");
            
            // The subject must contain at least one non-blank character. For example, "   " trims
            // to length 0 and is rejected before the session is checked.
            if (tRvMsgSubject == null || tRvMsgSubject.trim().length() == 0)
                throw new MInvalidInputException("AESDKJ-0409", "MSubscriber subject");
            
            if (tRvSession == null)
                throw new MInvalidInputException("AESDKJ-0409", "MSession");
            m_app = app;
            initRvEndpoint(tRvSession.getName(), datatype, tRvMsgSubject, check_msgs);
        } catch (MException e) {
            remove();
            throw e;
        } catch (RuntimeException e) {
            remove();
            throw e;
        }
    }

    public MSubscriber(MApp app, String name, String sessionname, int datatype,
        String tRvMsgSubject, int check_msgs)
        throws MException {
        super((app == null ? null : app.getComponentRegistry()), name);
        try {
            if (app == null)
                throw new MInvalidInputException("AESDKJ-0409", "MApp");
            
            if (tRvMsgSubject == null || tRvMsgSubject.trim().length() == 0)
                throw new MInvalidInputException("AESDKJ-0409", "MSubscriber subject");
            m_app = app;
            initRvEndpoint(sessionname, datatype, tRvMsgSubject, check_msgs);
        } catch (MException e) {
            remove();
            throw e;
        } catch (RuntimeException e) {
            remove();
            throw e;
        }
    }
    
    public MApp getSubscriberApp() {
        return m_app;
    }
    
    public long getTimeout() {
        return m_consumer.getTimeout();
    }
    
    public void confirm(MDataEvent tRvEvent) throws MException {
        // Type 0 is a Rendezvous consumer; any other type throws, and only then is the cast to
        // RvDelegatingSubscriber made.
        if (m_consumer.getType() != 0)
            throw new MException("AESDKJ-0502", "confirm(MDataEvent)", "JMS");
        ((RvDelegatingSubscriber) m_consumer).confirm(tRvEvent);
    }
    
    public MRvSession getMRvSession() {
        if (m_consumer.getType() == 0)
            return (MRvSession) m_consumer.getSession();
        return null;
    }
    
    /**
     * Returns the consumer's delivery mode for every consumer type, whereas getProtocol below
     * returns it only for Rendezvous.
     */
    public int getDeliveryMode() {
        return m_consumer.getDeliveryMode();
    }

    public int getProtocol() {
        if (m_consumer.getType() == 0)
            return m_consumer.getDeliveryMode();
        return -1;
    }
    
    public String getSubjectName() {
        return m_consumer.getDestinationName();
    }
   
    /**
     * Formats 1 and 2 are the ones createConsumer assigns together with a Rendezvous consumer,
     * which the cast relies on. Passing true sets explicit confirm and format 2, and false sets
     * format 1. Any other format, including 4, is left as it is.
     */
    public void validateMessage(boolean trueIFaskingUserMustExplicitlyConfirm) {
        if (m_messageFormat == 2 ||
            m_messageFormat == 1) {
            ((RvDelegatingSubscriber) m_consumer).setExplicitConfirm(
                trueIFaskingUserMustExplicitlyConfirm);
            m_messageFormat =
                (trueIFaskingUserMustExplicitlyConfirm)
                ? 2
                : 1;
        }
    }
    
    public void setSubjectName(String subjectName) {
        m_consumer.setDestinationName(subjectName);
    }
    
    /**
     * Only a Rendezvous consumer takes the listener here; for any other consumer type the call
     * does nothing.
     */
    public void attachListener(MEventListener listener) {
        if (m_consumer.getType() == 0)
           ((RvDelegatingSubscriber) m_consumer).setListener(listener);
    }
    
    /**
     * The order matters: super.init validates the registry, session and timeout and stores
     * m_endpointSpec, and createConsumer then passes that stored spec to the new consumer.
     */
    protected void init(MComponentRegistry registry, MEndpointSpec spec, boolean isClone, boolean confirm) throws MException {
        super.init(registry, spec, isClone, confirm);
        createConsumer(registry, spec, confirm);
    }
    
    // Endpoint type 0 is Rendezvous, 1 is JMS, 10 is RPC.
    protected void createConsumer(MComponentRegistry registry, MEndpointSpec spec, boolean confirm)
        throws MException {
        MSession session = (MSession) registry.getComponent(spec.sessionName);
        // In mode 0 the spec is cast to MRvEndpointSpec, so a Rendezvous-mode spec must be that
        // subclass. Only formats 1, 2 and 4 are accepted.
        if (spec.getDefaultMode() == 0) {
            int format = ((MRvEndpointSpec) spec).messageFormat;
            if (format != 1 &&
                format != 4 && format != 2)
                throw new MInvalidInputException("AESDKJ-0409", "MEndpointSpec.messageFormat");
            m_consumer = new RvDelegatingSubscriber(this, session, m_endpointSpec, confirm);
            m_messageFormat = format;
        } else if (spec.getDefaultMode() == 1) {
            // For JMS and RPC the format is fixed, at 3 and 5 respectively, whatever the spec
            // holds.
            m_consumer = new JmsSubscriber(this, session, m_endpointSpec, confirm);
            m_messageFormat = 3;
        } else if (spec.getDefaultMode() == 10) {
        	m_consumer = new RpcSubscriber(this, session, m_endpointSpec, confirm);
        	m_messageFormat = 5;
        }
    }
    
    /**
     * Events reach listeners through the consumer's dispatch rather than through the event
     * source's own listener handling.
     */
    public void notify(MEvent e) {
        m_consumer.dispatch(e);
    }
    
    /**
     * Returns an empty enumeration rather than null when no class name has been added.
     */
    public Enumeration getClassNames() {
        if (m_classNames == null)
            return EmptyEnumeration.getInstance();
        else 
            return m_classNames.elements();

    }
    
    /**
     * The vector is created on first use with capacity 1; duplicate names are kept.
     */
    public void addClassName(String className) {
        if (m_classNames == null) {
           m_classNames = new Vector(1);
        }
        m_classNames.add(className);
    }
    
    /**
     * Builds a new Rendezvous spec with message format 2. isClone is true, so the superclass keeps
     * this instance instead of cloning it, and confirm is passed as true.
     */
    private final void initRvEndpoint(String session,
    int datatype, String subjectname, long checktime) throws MException {  
        m_endpointSpec = new MRvEndpointSpec();
        m_endpointSpec.sessionName = session;
        m_endpointSpec.deliveryMode = datatype;
        m_endpointSpec.timeout      = checktime;
        m_endpointSpec.destinationName = subjectname;
        
        ((MRvEndpointSpec) m_endpointSpec).messageFormat = 2;
        
        // m_app must already be set at this point; every constructor assigns it before calling
        // this method.
        init(m_app.getComponentRegistry(), m_endpointSpec, true, true);
    }
    
    public Object getConsumerObject() {
    	return m_consumer.getContext();
    }
    
    /**
     * Configure this subscriber to allow the user to explicitly confirm receipt
     * of messages.
     */
    public void noAutoConfirm() throws MException {
        // The superclass connects the consumer first and clears the auto-confirm flag only if that
        // connect succeeds.
        super.noAutoConfirm();
    }
}
