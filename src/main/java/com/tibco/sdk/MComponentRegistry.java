package com.tibco.sdk;

import com.tibco.sdk.amx.AmxSession;
import com.tibco.sdk.amx.RpcSubscriber;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.internal.NamedRegistry;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.rpc.MRpcServer;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MComponentRegistry holds the running components of an MApp
 * and other shared state.
 */

public class MComponentRegistry extends NamedRegistry {

    /**
     * Add a component to the list of running components of an MApp.
     * @param component A component to be added to a MComponent Registry.
     */
    public boolean addComponent(MComponent component) {
	// Keyed by getName() at call time, so the name must be set first.
	return register(component.getName(), component);
    }

    /**
     * Gets a reference to a running component.
     *
     * @param name Name of an specific component.
     * @return Reference to an MComponent.
     */
    public MComponent getComponent(String name) {
	return (MComponent)lookup(name, MComponent.class);
    }

    /**
     * Get all running components, of type MComponent.
     *
     * @return List of components held by this registry.
     */
    public Enumeration getComponents() { return values(); }

    public Enumeration getComponentKeys() { return keys(); }
    
    /**
     * Gets a specified running MRvSession.
     */
    public MRvSession getSession(String name) {
	// Same lookup as getRvSession.
	return (MRvSession)lookup(name, MRvSession.class);
    }

    public MRvSession getRvSession(String name) {
	return (MRvSession)lookup(name, MRvSession.class);
    }

    public MJmsSession getJmsSession(String name) {
	return (MJmsSession)lookup(name, MJmsSession.class);
    }

    /**
     * Get a specified running AMXSession.
     * @param name name of the AmxSession.
     * @return AmxSession The requested AmxSession.
     */
    public AmxSession getAmxSession(String name) {
	return (AmxSession)lookup(name, AmxSession.class);
    }
    
    /**
     * Adds an AMX consumer to the registry.
     * @param id ID of RPC subscriber.
     * @param consumer RPCSubscriber object.
     */
    public void addAmxConsumer(String id,RpcSubscriber consumer) {
        // AMX consumers live in their own table, so getComponents and getComponentKeys never list
        // them. Hashtable rejects a null id or consumer.
        this.amxConsumers.put(id,consumer);
    }
    /**
     * Removes an AMX consumer from the registry.
     * @param id ID of RPC subscriber.
     */
    public void removeAmxConsumer(String id) {
        this.amxConsumers.remove(id);
    }
  
    /**
     * Gets the named AMX consumer from the registry.
     * @param id ID of AMX consumer.
     */
    public RpcSubscriber getAmxConsumer(String id) {
        RpcSubscriber consumer = (RpcSubscriber)this.amxConsumers.get(id);
        return consumer;
    }

    
    
    /**
     * Gets a specified running MPublisher.
     * @param name Name of the publisher to returned.
     * @return the named publisher.
     */
    public MPublisher getPublisher(String name) {
	return (MPublisher)lookup(name, MPublisher.class);
    }

    /**
     * Gets a specified running MSubscriber.
     * @param name Name of the subscriber to returned.
     * @return the named subscriber.
     */
    public MSubscriber getSubscriber(String name) {
	return (MSubscriber)lookup(name, MSubscriber.class);
    }

    /**
     * Gets a specified running MTimer.
     * @param name Name of the timer to be returned.
     * @return the named timer.
     */
    public MTimer getTimer(String name) {
	return (MTimer)lookup(name, MTimer.class);
    }

    /**
     * Gets a specified running MSink.
     * @param name Name of the sink to be returned.
     * @return the named sink.
     */
    public MSink getSink(String name) {
	return (MSink)lookup(name, MSink.class);
    }

    /**
     * Determine if a component is registered.
     * @param component reference for an MComponent.
     * @return is component registered boolean value.
     */
    public boolean hasComponent(MComponent component) {
	return hasComponent(component.getName());
    }

    /**
     * Determine if a named component is registered.
     * @param name name of the component
     * @return is component registered boolean value.
     */
    public boolean hasComponent(String name) {
	// True only when getComponent yields a non-null entry for the name.
	return getComponent(name) != null;
    }


    /**
     *  Remove a running component that is no longer required.
     * @param component reference for an MComponent.
     * @return a component if already registered, null is not.
     */
    public MComponent removeComponent(MComponent component) {
        // Passes the instance as well as its name. removeComponent(String) removes by name alone,
        // whichever object holds it.
        return (MComponent)removeIfSame(component.getName(), component);
    }

    /**
     *  Remove a running component that is no longer required.
     * @param name Name of a specified MComponent.
     * @return a component if already registered, null is not.
     */

    public MComponent removeComponent(String name) {
	return (MComponent)remove(name);
    }

    /**
     * Get the MApp reference
     * @return Returns the MApp reference for this registry.
     */
    public Object getApp()
    {
        return mapp; 
    }

    /**
     * Get all running MRpcServers.
     */
    public Enumeration getRpcServers() {
        // Copies matches into a new Vector, so the returned enumeration is not affected by later
        // registry changes.
        Vector results = new Vector();
        for(Enumeration e = values(); e.hasMoreElements(); ) {
	    Object o = e.nextElement();
	    if (o instanceof MRpcServer)
	        results.addElement(o);
        }
        return results.elements();
    }
    
    /**
     * <code>setApp</code> points the registry to the MApp reference.
     * @param app Reference to the MApp reference.
     */
    public void setApp(Object app)
    {
        mapp = app;
    }

    private MApp getMApp() throws MException {
        MApp mApp = null;
        // Any other type of app object gives AESDKJ-0411, naming its actual class.
        if (mapp instanceof MApp)
            mApp = (MApp)mapp;
        else
            throw new MException ("AESDKJ-0411", mapp.getClass().toString(), "MApp");
        return mApp;
    }

    
    /**
     * Starts an enabled StatsTracker for this registry.
     */
    public void monitorPerformance() {
        // Each call replaces any earlier tracker with a new, enabled one.
        perfMonitor = new StatsTracker(this);
        perfMonitor.setEnabled(true);
    }
    
    /**
     * Adds a name to the tp vector.
     * @param rvSession the name to add
     */
    public void addTpVector(String rvSession) {
        // Created on first add. Until then getTpVector returns null, and afterwards it returns
        // this live vector.
        if (tpVectors == null) tpVectors = new Vector();
        tpVectors.add(rvSession);
    }
    
    /**
     * @return the tp vector, or <code>null</code> if nothing was added
     */
    public Vector getTpVector() {
        return tpVectors;
    }
    
    /**
     * <code>getPerfMon</code> returns the internal StatsTracker.
     * @return internal StatsTracker.
     */
    public StatsTracker getPerfMon() {
        return perfMonitor;
    }
    
    /**
     * Increase total messages sent.
     */
    public synchronized void incrementTotalMessageSent() {
        // Updates are synchronized, but the getters read the fields without locking.
        messagesSent ++;
    } 
    /**
     * Increase messagesReceived.
     */
    public synchronized void incrementTotalMessagesReceived() {
        messagesReceived ++;
    } 
    /**
     * No lower bound: more decrements than increments make the count negative.
     */
    public synchronized void decrementTotalMessageSent() {
        messagesSent --;
    }
    
    public int getTotalMessagesSent() {
        return messagesSent;
    } 
    /**
     * <code>getTotalMessagesReceived</code> returns the total messages received
     * @return total messages received
     */
    public int getTotalMessagesReceived() {
        return messagesReceived;
    }
    
    /**
     * <code>incrementJmsSubscriberCount</code> increments the JMS subscriber count.
     */
    public synchronized void incrementJmsSubscriberCount() { jmsSubscriberCount++;}

    /**
     * <code>getJmsSubscriberCount</code> returns the JMS subscriber count.
     * @return the JMS subscriber count.
     */
    public int getJmsSubscriberCount() { return jmsSubscriberCount;}

    /**
     * <code>decrementJmsSubscriberCount</code> decrements the JMS subscriber count.
     */
    public synchronized void decrementJmsSubscriberCount() { jmsSubscriberCount--;}
    
    /**
     * <code>destroy</code> clears the registry.
     */
    @Override
    public void destroy() { 
        // Drops the app and properties references before the base clears the registry; getApp
        // returns null afterwards.
        mapp = null;
        m_Properties = null;
        super.destroy();
    } 

    MProperties m_Properties = null;

    Object     mapp;
    private static final String RV_MSG_TYPE = "aeRvMsg";
    
    private StatsTracker          perfMonitor;
    private int                   messagesReceived;
    private int                   messagesSent;
    private Vector                tpVectors = null;
    private int                   jmsSubscriberCount = 0;
    private Hashtable             amxConsumers = new Hashtable();
}
