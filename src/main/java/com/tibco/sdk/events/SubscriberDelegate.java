/*
 * Keeps a subscriber's listeners, with no duplicates, and delivers each event to them in the order
 * they were added. It also holds extra class names, which applyTransformation passes along with
 * sourceName when running transformations. Subclasses supply activate, deactivate and suspend.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTransformationPlugin;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for subscriber helpers that keep a list of listeners and dispatch events to them.
 */
public abstract class SubscriberDelegate {
    protected Vector listeners = new Vector();
    public MSubscriberEventSource subscriber;
    protected Vector extraClassNames;
    protected String sourceName;
    protected boolean active = false;
    
    
    protected SubscriberDelegate(MSubscriberEventSource subscriber) {
        this.subscriber = subscriber;
        // sourceName starts as the subscriber's name; setSourceName changes the name that
        // transformations run under.
        this.sourceName = subscriber.getName();
    }
    
    public abstract void activate() throws MException;
    
    public abstract void deactivate() throws MException;
    
    public abstract void suspend() throws MException;


    public synchronized void addListener(MEventListener listener) {
        if (listener == null) {
           MTrace.getDefaultTrace().sdkTrace("Warning: listener to be added to " + subscriber.getName() + " is null");
           return;
        }
        // Vector.indexOf compares with equals, so a listener equal to one already present is not
        // added again.
        if (listeners.indexOf(listener) < 0) {
           listeners.addElement(listener);
        }
    }
    
    
    /**
     * Returns an enumeration of listeners attached to this subscriber.
     * An empty enumeration is returned if no listeners exist.
     */
    public Enumeration getListeners() {
        return listeners.elements();
    }
    
    public boolean hasListeners() {
        return listeners.elements().hasMoreElements();
    }
    
    public synchronized MEventListener removeListener(MEventListener lis) {
        if (lis == null) {
            return null;
        }
        int	idx = listeners.indexOf(lis);
        if (idx < 0) {
            return null;
        }
        listeners.remove(idx);
        return lis;
    }
    
    
    public void fireEvent(MEvent e) {
        // Iterating over a copy means listeners added or removed during delivery do not disturb
        // this pass. Each listener runs on the caller's thread, and an exception from one stops
        // delivery to the rest.
        Enumeration en = ((Vector) listeners.clone()).elements();
        while (en.hasMoreElements()) {
            MEventListener lis = (MEventListener) en.nextElement();
            lis.onEvent(e);
        }	
    }
    
    public void addClassName(String className) {
        if (extraClassNames == null) {
            extraClassNames = new Vector();
        }
        extraClassNames.add(className);
    }
    
    /**
     * Returns null, not an empty vector, when no class name has been added.
     */
    public Vector getClassNames() {
        return extraClassNames;
    }
    
    public Object getContext() {
        return null;
    }
    
    public void setSourceName(String newSourceName) {
        sourceName = newSourceName;
    }
    
    public boolean applyTransformation(MTree messageTree) throws MException {
        return MTransformationPlugin.runTransformations(subscriber.getRegistry(), sourceName, extraClassNames, messageTree, false);
    }
}
