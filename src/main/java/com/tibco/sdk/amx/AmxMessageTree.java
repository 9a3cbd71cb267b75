/*
 * Holds a container message as a text body plus a table of properties, and rebuilds an Envelope
 * from them on demand. useTibamxMsg fills the tree from a received envelope, and getUnderlyingMsg
 * builds a new envelope from the current body and properties. The typed property setters store the
 * value's string form. Node, value, field and representation methods return empty results or do
 * nothing.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.TreeImpl;
import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tree implementation for the container message format (5): an XML text body plus string
 * properties, which travel as the headers of an {@link Envelope}. Like the JMS format it holds no
 * nodes, so the node and representation methods do nothing.
 */
public class AmxMessageTree implements TreeImpl {
    private String body;
    /**
     * A Hashtable, so a null name or value in any setter, or in the headers copied by
     * useTibamxMsg, throws NullPointerException.
     */
    private Hashtable properties = new Hashtable(5);
    /**
     * Null until it is set or first requested; see getTrackingInfo.
     */
    private MTrackingInfo trackingInfo;

    public AmxMessageTree() {
    }

    public void setTextBody(String s) throws MException {
        body = s;
    }

    public String getTextBody() throws MException {
        return body;
    }

    /**
     * Takes over the body and headers of the envelope.
     */
    public void useTibamxMsg(Envelope envelope) {
        body = envelope.getBody();
        // Headers are added to the existing properties rather than replacing them, so earlier
        // properties whose names the envelope lacks are kept.
        properties.putAll(envelope.getHeaders());
    }

    /**
     * The envelope this tree travels as.
     */
    public Object getUnderlyingMsg() {
        // A new Envelope is built on every call, so properties set afterwards are not in an
        // envelope already returned.
        Envelope envelope = new Envelope();
        envelope.setBody(body);
        envelope.getHeaders().putAll(properties);
        return envelope;
    }

    public void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    public MNode getProperty(String key) {
        Object value = properties.get(key);
        // An absent key gives an MNode with a null value, not null.
        return new MNode(key, value == null ? null : value.toString());
    }

    public Object getJmsPropertyObject(String name) {
        return properties.get(name);
    }

    public Enumeration newPropertyEnumerator() {
        return properties.keys();
    }

    public void setJmsPropertyBoolean(String name, boolean value) {
        // All typed setters store text. For example, setJmsPropertyInt("n", 7) keeps "7", and this
        // one keeps "true" or "false", so getJmsPropertyObject returns a String for them, not a
        // boxed value.
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyByte(String name, byte value) {
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyDouble(String name, double value) {
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyFloat(String name, float value) {
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyInt(String name, int value) {
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyLong(String name, long value) {
        properties.put(name, String.valueOf(value));
    }

    public void setJmsPropertyShort(String name, short value) {
        properties.put(name, String.valueOf(value));
    }

    public void setProperty(String key, MNode value) {
    }

    public void setTrackingInfo(MTrackingInfo info) {
        trackingInfo = info;
    }

    public MTrackingInfo getTrackingInfo() {
        // Created on first request, which also makes hasTrackingInfo return true from then on.
        if (trackingInfo == null) {
            trackingInfo = new MTrackingInfo();
        }
        return trackingInfo;
    }

    public boolean hasTrackingInfo() {
        // Unlike getTrackingInfo, this never creates the info.
        return trackingInfo != null;
    }

    public String toString() {
        return "{ " + properties + " ,Data =" + body + " }";
    }

    public void clear() {
        // Only the body is reset; the properties and tracking info remain.
        body = null;
    }

    public void appendNode(MNode n) throws MException {
    }

    public void appendValue(String key, Object valueObject) throws MException {
    }

    public void appendBoolean(String key, boolean x) throws MException {
    }

    public void appendByte(String key, byte x) throws MException {
    }

    public void appendShort(String key, short x) throws MException {
    }

    public void appendInt(String key, int x) throws MException {
    }

    public void appendLong(String key, long x) throws MException {
    }

    public void appendFloat(String key, float x) throws MException {
    }

    public void appendDouble(String key, double x) throws MException {
    }

    public MNode getNode(String key) {
        return null;
    }

    public Object getValue(String key) {
        return null;
    }

    public Enumeration getNodes() {
        // Returns the shared empty enumeration rather than null.
        return EmptyEnumeration.getInstance();
    }

    public boolean containsNode(String key) {
        return false;
    }

    public void setRepresentationEncoding(short e) {
    }

    public short getRepresentationEncoding() {
        return 0;
    }

    public void setRepresentationType(short e) {
    }

    public short getRepresentationType() {
        return 0;
    }

    public void setRepresentationFormat(short e) {
    }

    public short getRepresentationFormat() {
        return 0;
    }

    public void setRepresentationVersion(short e) {
    }

    public short getRepresentationVersion() {
        return 0;
    }

    public TibrvMsg getMessage() {
        return null;
    }

    public void setMessage(TibrvMsg msg) {
    }

    public void setAssignMsgGUID(MGUID messageID) {
    }

    public MGUID getAssignMsgGUID() {
        return null;
    }

    public int getFieldCount() {
        return 0;
    }

    public String getFieldName(int nth) {
        return null;
    }

    public String getLabel() {
        // Label and key are empty strings, not null.
        return "";
    }

    public String getKey() {
        return "";
    }

    public Object getValueObject() {
        return null;
    }

    @Override
    public void finalize() throws Throwable {
    }
}
