/*
 * Abstract base for handlers that publish, deliver and receive MTree and JMS messages over a
 * session. Subclasses supply the transfer, naming, count, spec and listener operations. Here
 * setValidating, setCorrelationId, setDisableMessageId and setPriority do nothing, and
 * isConfirmable always returns true.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

import javax.jms.Message;

/**
 * The base class for message handlers.
 */
public abstract class MessageHandlerBase implements com.tibco.sdk.MessageHandler {
    protected MSession session;

    public abstract void publishTree(MTree tree) throws MException;
    public abstract void deliverTree(MTree tree, MSubscriber sub) throws MException;
    public abstract MTree receiveTree(MTree tree, long timeout) throws MException;
    public abstract Message receiveMessage(Message msg, long timeout) throws MException;
    public abstract String  getSubjectName();
    public abstract void    setSubjectName(String name) throws MException;
    public abstract void    setEndpointName(String name);
    public abstract String  getEndpointName();
    public abstract int     getMessageFormat();
    
    public void setValidating(boolean valMessages) {
    }
    
    public boolean isConfirmable() {
        return true;
    }
    
    public abstract long getMessageCount();
    
    public abstract MEndpointSpec getEndpointSpec();

    public int getTransportType() {
        // Relies on the subclass's getEndpointSpec returning a non-null spec.
        return getEndpointSpec().getTransportType();
    }
    
    public abstract void addTransformation(String name);
    
    public void setCorrelationId(String correlationId) {
    }
    
    public void setDisableMessageId(boolean disable) {
    }
    
    public void setPriority(int priority) {
    }
    
    public abstract void unregisterListener(String name) throws MException;
    
    public abstract void publishMessage(Message msg) throws MException;

}
