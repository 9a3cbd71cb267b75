package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.TreeImpl;
import com.tibco.sdk.amx.Envelope;
import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

/**
 * Implementation of TreeImpl Interface.
 * 
 */
public class JmsEventMessage implements TreeImpl {

    /**
     * Properties live only in this table; nothing in this class copies them onto the JMS message.
     * Hashtable rejects null keys and values.
     */
    Hashtable properties = null;

    MTrackingInfo trackingInfo = null;

    Message message; // a jms message

    String destinationName; // a destination name for publishing

    public JmsEventMessage() {
        properties = new Hashtable(5);

    }
    
    /**
     * inMessage must be a javax.jms.Message, or the cast fails.
     */
    public JmsEventMessage(Object inMessage) {

        message = (Message) inMessage;

        // set property
        properties = new Hashtable();

    }

    /**
     * Sets the JMS message body. The message will be created using the
     * MJmsSession class.
     * 
     * @param text
     *            The message body in string.
     * @throws MException
     */
    public void setTextBody(String text) throws MException {
        try {
            // With no message yet, a new TextMessage is created. An existing non-text message is
            // refused with AESDKJ-0523 rather than replaced.
            if (null == message) {
                message = MJmsSession.newTextMessage(text);
                if (message == null) {
                    throw new com.tibco.sdk.MException("AESDKJ-0523");
                }
            }
            else if (message instanceof javax.jms.TextMessage) {
                ((javax.jms.TextMessage) message).setText(text);
            }
            else {
                throw new com.tibco.sdk.MException("AESDKJ-0523");
            }
        } catch (javax.jms.JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
    }

    /**
     * Retrieve the JMS message body in a TextMessage.
     * 
     * @return String the message body.
     * @throws MException
     */
    public String getTextBody() throws MException {
        try {
            if (null == message) {
                return null;
            }
            else {
                // Assumes a TextMessage. Any other message type fails the cast with a
                // ClassCastException, which is not wrapped.
                return ((javax.jms.TextMessage) message).getText();
            }
        } catch (javax.jms.JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
    }

    

    /**
     *  Tracking info is a SDK feature and is not standard to jms.
     *  Sets the tracking info on the message.
     * 
     * @param trackInfo
     *            The tracking info.
     */
    public void setTrackingInfo(MTrackingInfo trackInfo) {
        this.trackingInfo = trackInfo;
    }

    /**
     * Retrieve the tracking info.
     * 
     * @return trackingInfo The tracking info.
     */
    public MTrackingInfo getTrackingInfo() {
        // make sure we always return something if asked for at least

        if (trackingInfo == null) {
            // Created on first read, so hasTrackingInfo returns true after any call here.
            trackingInfo = new MTrackingInfo();
        }

        return trackingInfo;
    }

    public MNode getProperty(String key) {
        // Non-string values are given in their string form. A missing key gives a node whose value is
        // null.
        Object stored = properties.get(key);
        String value = stored == null ? null : stored.toString();

        return new MNode(key,value);

    }

    /**
     Returns a java.lang.Object property.
   
     @param key the String identifier of the property
     @return the property value
     */
    public Object getJmsPropertyObject(String key) {
        return properties.get(key);
    }

    /**
     * Sets a java.lang.Boolean property
     * 
     * @param name
     *            String identifier of the property
     * @param value
     *            the property as a boolean
     */
    public void setJmsPropertyBoolean(String name, boolean value) {
        properties.put(name, new java.lang.Boolean(value));
    }

    /**
     Sets an java.lang.Byte property
    
     @param name the String identifier of the property
     @param value byte
     */
    public void setJmsPropertyByte(String name, byte value) {
        properties.put(name, new Byte(value));
    }

    /**
     Sets a java.lang.Double property
    
     @param name the String identifier of the property
     @param value double
     */
    public void setJmsPropertyDouble(String name, double value) {
        properties.put(name, new Double(value));
    }

    /**
     Sets a java.lang.Float property
    
     @param name the String identifier of the property
     @param value float
     */
    public void setJmsPropertyFloat(String name, float value) {
        properties.put(name, new Float(value));
    }

    /**
     Sets a java.lang.Integer property
    
     @param name the String identifier of the property
     @param value int
     */
    public void setJmsPropertyInt(String name, int value) {
        properties.put(name, new Integer(value));
    }

    /**
     Sets a java.lang.Long property
    
     @param name the String identifier of the property
     @param value long
     */
    public void setJmsPropertyLong(String name, long value) {
        properties.put(name, new Long(value));
    }

    /**
     Sets a java.lang.Short property
    
     @param name the String identifier of the property
     @param value short
     */
    public void setJmsPropertyShort(String name, short value) {
        properties.put(name, new Short(value));
    }

    /**
     * Sets a java.lang.String property
     * 
     * @param key
     *            String the identifier of the property
     * @param value
     *            the property as a String
     */
    public void setPropertyString(String key, String value) {
        // A null value makes Hashtable throw NullPointerException.
        properties.put(key, value);

    }

 
    public Enumeration newPropertyEnumerator() {
        // Both constructors set properties, so null arises only if the field is cleared
        // afterwards.
        if (properties == null) {
            return null;
        }

        return properties.keys();
    }

    public String toString() {
        // Example: property a=1 and body "hi" give "{ MTREE_PROPERTIES, { PROPERTY=a, Value=1 }
        // ,Data =hi }". With no properties the opening part is left out, giving " ,Data =hi }".
        String returnStr = "";
        Set entrySet = properties.entrySet();
        String key;
        Object value;
        if (entrySet != null) {
            Iterator iterator = entrySet.iterator();
            if (iterator.hasNext()) {
                returnStr += "{ MTREE_PROPERTIES, ";
            }

            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                key = (String) mapEntry.getKey();
                value = mapEntry.getValue();

                returnStr += "{ PROPERTY=";
                returnStr += key + ", Value=";
                returnStr += value + " }";

            }

        }

        returnStr += " ,Data =";
        // An MException from getTextBody, or a non-text message, leaves the body text out.
        try {
            returnStr += message == null ? "null" : this.getTextBody();
        } catch (MException e) {
        } catch (ClassCastException e) {
        }

        returnStr += " }";

        return returnStr;
    }


    /**
     * This type holds a flat property table and one JMS message, so the tree and representation
     * methods below do nothing or return empty values.
     */
    public void appendNode(MNode arg0) throws MException {
        
    }

    
    public void appendValue(String name, Object value) throws MException {
        
    }

    public void appendBoolean(String name, boolean value) throws MException {
        
    }

    public void appendByte(String name, byte value) throws MException{
        
    }

    public void appendShort(String name, short value) throws MException{
        
    }

    public void appendInt(String name, int value) throws MException {
        
    }

    public void appendLong(String name, long value) throws MException {
        
    }

    public void appendFloat(String name, float value) throws MException {
        
    }

    public void appendDouble(String name, double value) throws MException {
        
    }

    public MNode getNode(String name) {
        return null;
    }

    public Object getValue(String name) {
        return null;
    }

    public Enumeration getNodes() {
        return EmptyEnumeration.getInstance();
    }

    public boolean containsNode(String nodeName) {
        return false;
    }

    public Object getUnderlyingMsg() {
        return message;
    }

    public void setRepresentationEncoding(short arg0) {
        
    }

    public short getRepresentationEncoding() {
        return 0;
    }

    public void setRepresentationType(short arg0) {
        
    }

    public short getRepresentationType() {
        return 0;
    }

    public void setRepresentationFormat(short arg0) {
        
    }

    public short getRepresentationFormat() {
        return 0;
    }

    public void setRepresentationVersion(short arg0) {
        
    }

    public short getRepresentationVersion() {
        return 0;
    }

    public void setProperty(String arg0, MNode arg1) {
        
    }

    public String getLabel() {
        return "";
    }

    @Override
    public void finalize() throws Throwable {
        
    }

    public boolean hasTrackingInfo() {
        // Becomes true once getTrackingInfo has been called, even without setTrackingInfo.
        if ( trackingInfo != null ) {
            return true;
        }
        else {
            return false;
        }
    }

    public TibrvMsg getMessage() {
        
        return null;
    }

    public void setAssignMsgGUID(MGUID guid) {
        
    }

    public MGUID getAssignMsgGUID() {
        return null;
    }

    public Object getValueObject() {
        return null;
    }

    public String getKey() {
        return "";
    }

    public int getFieldCount() {
        return 0;
    }

    public String getFieldName(int index) {
        return null;
    }

    public void setMessage(TibrvMsg msg) {
        
    }

    public void clear() {
        //nothing here, since there is no TibrvMsg to set
    }


    public void useTibamxMsg(Envelope env) {
        //nothing happens in this implementation
        
    }

}
