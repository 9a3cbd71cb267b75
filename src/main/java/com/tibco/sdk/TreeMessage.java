package com.tibco.sdk;

import com.tibco.sdk.amx.Envelope;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvXml;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/** ***********************************************************************<br>
 * A message made of a tree structure of nodes.
 * <br>
 * A TreeMessage wraps a TibrvMsg. 
 * <br>
 */
public class TreeMessage extends MessageField implements TreeImpl {
    
    /**
     * Each representation getter/setter pair shares one of these fields. Encoding is kept in ttl,
     * type in encoding, format in quality and version in priority, so move a pair together.
     */
    short encoding = 0;
    short priority = 0;
    short quality = 0;
    short ttl = 0;
    
    MGUID guid;
    
    Hashtable children=null;
    
    MTrackingInfo trackingInfo = null;
    
    // ========================================================================
    /** Construct an empty message using the default data representation.*/
    public TreeMessage (String label) {
        super(label, new TibrvMsg());
        // Type 1 is not 47, so setTextBody and getTextBody do nothing on this message.
        field.type = 1;
        
        // Unlike the other constructors, value stays null here, so getValueObject returns null.
        value = null;
    }

    /** Construct an empty message whose body is a TibrvXml document; the encoding is not used.*/
    public TreeMessage (String label, int encoding) {
        super(label, new TibrvMsg());
        // Type 47 makes this an XML message and turns on setTextBody and getTextBody.
        field.type = 47;
        
        value = null;
    }
    
    /** Construct standard message around a TibrvMsg.*/
    public TreeMessage (String label, Object msg) {
        super(label, msg);
        if (msg instanceof TibrvMsg) {
            this.value = msg;
        }
    }
    
    /** Construct standard message around an existing TibrvMsg.
     * <br>Throws MException if the TibrvMsg is null.
     * @param copy if true, a copy of the message is created and wrapped
     * */
    public TreeMessage(TibrvMsg msg, boolean copy) throws com.tibco.sdk.MException {
        super(msg, copy);
        // With copy true, value refers to the caller's msg while getMessage returns the copy, so
        // the two can diverge.
        this.value = msg;
    }
    
    // ========================================================================
    // ------------------- Tree ---------------------------------------------
    
    /** Appending a null node will throw MException
     * @param node, may not be null
     */
    public void appendNode(MNode node) throws MException {
        if (node == null) 
            throw new com.tibco.sdk.MException(ErrorCodes.errorCode0409,"MNode");
        // The node's delegate must be a MessageField or the cast throws ClassCastException. Its
        // raw data is appended under the node's name.
        appendValue(node.getName(),((MessageField)node.delegate).field.data);
    }
    
    public void appendValue(String label, Object valueObject)
    throws com.tibco.sdk.MException {
        if (valueObject == null) 
            throw new com.tibco.sdk.MException(ErrorCodes.errorCode0409, "value");
        try
        {
            Object o = valueObject;
            // An MTree is added as a new TibrvMsg built from its converted form, and an MNode is
            // added as its data. Any other object goes to TibrvMsg.add unchanged, and a type it
            // rejects ends as error 0407.
            if (valueObject instanceof MTree)
                o = new TibrvMsg(((MTree)valueObject).to_tibrvMsg());
            else if (valueObject instanceof MNode){
                o = ((MNode)valueObject).getData();
            }
            getMessage().add(label, o);
        }
        catch (TibrvException e) { 
            throw new MNestedException(ErrorCodes.errorCode0407, e); 
        }
    }
    
    public void appendBoolean(String label, boolean value)
    throws com.tibco.sdk.MException { 
        // Primitives are boxed so that appendValue's null check and type dispatch apply to them
        // too.
        appendValue(label, new Boolean(value));
    }
    public void appendByte(String label, byte value) throws com.tibco.sdk.MException { 
        appendValue(label, new Byte(value));
    }
    public void appendShort(String label, short value) throws com.tibco.sdk.MException { 
        appendValue(label, new Short(value));
    }
    public void appendInt(String label, int value) throws com.tibco.sdk.MException { 
        appendValue(label, new Integer(value));
    }
    public void appendLong(String label, long value) throws com.tibco.sdk.MException { 
        appendValue(label, new Long(value));
    }
    public void appendFloat(String label, float value) throws com.tibco.sdk.MException { 
        appendValue(label, new Float(value));
    }
    public void appendDouble(String label, double value) throws com.tibco.sdk.MException { 
        appendValue(label, new Double(value));
    }
    
    public MNode getNode(String label) {
        // An MTree is returned as it is. Any other value is wrapped in a new MNode on each call.
        Object o = getValue(label);
        if (o == null)
            return null;
        if (o instanceof com.tibco.sdk.MTree)
            return (com.tibco.sdk.MNode) o;
        return new MNode(label, o);
    }
    
    public Object getValue(String label) {
        if (label == null) return null;
        Object temp = null;
        // A lookup failure is treated as absent, so containsNode cannot tell a missing field from
        // an error.
        try { temp = getMessage().get(label); }
        catch (TibrvException e) { temp = null; }
        // A nested message comes back wrapped in a new MTree on every call, so results are not
        // identical between calls.
        if (temp instanceof TibrvMsg) 
            return new MTree(label, temp);
        else
            return temp;
    }
    
    public Enumeration getNodes() { 
        // The enumeration reads the live message, so fields appended while it is in use may or may
        // not be visited.
        return (Enumeration) new FieldEnumeration(getMessage()); 
    }
    
    public boolean containsNode(String nodeName) { 
        return getValue(nodeName) != null; 
    }
    
    
    // -----------------------------------------------
    // Enveloping methods
        /**
         * Define message tracking information. To simply reset tracking
         * information, set the methods parameter to null.
         *
         * @param trackingInfo
         *      A MTrackingInfo object referencing the tracking information to set, or null will
         *    free all Tracking Information from the message.
         */
    public void setTrackingInfo (MTrackingInfo trackingInfo) {
		this.trackingInfo = trackingInfo;
    }
        
        /**
         * Return the message tracking information, creating an empty one
         * if none has been set.
         */
    public MTrackingInfo getTrackingInfo() {
		// Created on first read, so hasTrackingInfo becomes true after any call to this getter.
		if (this.trackingInfo == null) {
			this.trackingInfo = new MTrackingInfo();
		}
		return this.trackingInfo;
    }

        /**
         * Set the encoding of message's data representation.
         *
         * @param encoding
         *      A value that indicates the representation encoding.
         */
    public void setRepresentationEncoding (short encoding) {
		this.ttl = encoding;
    }
        
        /**
         * Return message's representation encoding.
         */
    public short getRepresentationEncoding() {
		return this.ttl;
    }

        /**
         * Set the type of a data representation.
         *
         * @param type
         *    A type of the data representation the message to use.
         */
    public void setRepresentationType(short type) {
		this.encoding = type;
    }
    
        /**
         * Return the type of message's data representation.
         */
    public short getRepresentationType() {
		return this.encoding;
    }
 
        /**
         * Set a desired format of the underlying data representation.
         * @param format
         *     A desired format of the underlying representation the message to use.
         */
    public void setRepresentationFormat(short format) {
		this.quality = format;
    }
    
        /**
         * Return the format of message's data representation.
         */
    public short getRepresentationFormat() {
		return this.quality;
    }

        /**
         * Return the version of message's data representation.
         */
    public short getRepresentationVersion() {
		return this.priority;
    }
        
        /**
         * Set the version of the data representation for this message.
         */
    public void setRepresentationVersion(short version) {
		this.priority = version;
    }

    
        /**
         * Set a user-defined property as an MNode.
         *
         * @param propertyName
         *      Property name.
         * @param propertyValue
         *      Property value that must be an MNode type. A null value is ignored.
         */
    public void setProperty(String propertyName, MNode propertyValue) {
        // A null value leaves any existing entry in place; it does not remove the property.
        if (null == propertyValue) {
            return;
        }
        if (null == children)  // lazy eval
            children = new Hashtable(5); 
		children.put(propertyName, propertyValue);
    }
    /**
     * These setters store nothing, so getJmsPropertyObject always returns null and getProperty
     * never sees these values.
     */
    public void setPropertyString(String propertyName, String propertyValue) {/* do nothing */}

    public void setJmsPropertyBoolean(String propertyName, boolean value) {/* do nothing */}
    public void setJmsPropertyByte(String propertyName, byte value) {/* do nothing */}
    public void setJmsPropertyShort(String propertyName, short value) {/* do nothing */}
    public void setJmsPropertyInt(String propertyName, int value) {/* do nothing */}
    public void setJmsPropertyLong(String propertyName, long value) {/* do nothing */}
    public void setJmsPropertyFloat(String propertyName, float value) {/* do nothing */}
    public void setJmsPropertyDouble(String propertyName, double value) {/* do nothing */}

    public Object getJmsPropertyObject(String propertyName) {/* do nothing */return null;}

    public void useTibamxMsg(Envelope tibamxMsg){/* do nothing */}
    
        /**
         * Get a user-defined property in MNode form.
         *
         * @param propertyName
         *      Property name.
         *@return associated value for propery, or null if none.
         */
    public MNode getProperty(String propertyName) {
		if (null == children) return null;
        return (MNode)children.get(propertyName);
    }

        /**
         * Return an instance that enumerates message property names, or null if none were set.
         */
    public java.util.Enumeration newPropertyEnumerator() {
        // Returns null, not an empty enumeration, when no property was ever set, so callers must
        // check for null.
        if(children==null) return null;
        return children.keys();
    }

    public void finalize() throws Throwable {
        field=null;
        if(children!=null) children.clear();
        children=null;
        trackingInfo=null;
    }
    
    public boolean hasTrackingInfo() {
        return trackingInfo!=null;
    }
    
    public TibrvMsg getMessage() {
        return(TibrvMsg) field.data;
    }
    
    /**
     * Returns underlying native message
     * @return native message 
     */
    public Object getUnderlyingMsg() {
    return field.data;
    }
    
    /**
     * Sets the GUID assigned to this message
     * @param guid new GUID value.  If null, a new empty guid is used
     */
    public void setAssignMsgGUID(MGUID guid) {
    // A null argument is replaced by a new MGUID, so the getter returns null only before the first
    // set.
    if(guid==null) this.guid=new MGUID(null);
    else this.guid=guid;
    }
    
    /**
     * Gets previously set guid for the underlying message. This is not the native message guid, 
     * but the one assigned for tracking
     * @return previously set guid
     */
    public MGUID getAssignMsgGUID() {
    return guid;
    }
    
    public int getFieldCount() {
        return getMessage().getNumFields();
    }
    
    /**
     * Returns name of the fields based on index in the list
     * @param pos index
     * @return name managed by this object, or null, if none 
     */
    public String getFieldName(int pos) {
        TibrvMsgField field=null;
        try {
            // An out-of-range index raises TibrvException, which is reported as a null name.
            field=getMessage().getFieldByIndex(pos);
        }catch(TibrvException e) {
            return null;
        }
        return field.name;
    }

    /**
     * Sets new message
     * @param msg new message to assign
     */
    public void setMessage(TibrvMsg msg) {
        // Only the data changes; value and field.type keep their old values, so an XML type is not
        // rechecked here.
        field.data=msg;
    }
    
    /**
     * Clears all mixed child content of the message
     *
     */
    public void clear(){
        TibrvMsg msg=(TibrvMsg)field.data;
        // Removing from the last index down keeps the indices of the fields still to be removed
        // from shifting.
        for(int i=msg.getNumFields()-1;i>-1;i--)
            msg.removeField(i);
    }
    
    
    // only XML messages (type 47) carry a text body
    public void setTextBody(String content) throws MException {
        // content must not be null, or getBytes throws NullPointerException.
        if(field.type!=47) return;
        try {
            
            TibrvXml xml=new TibrvXml(content.getBytes("UTF8"));
            // The body is replaced by a new message holding only the XML field. Other fields are
            // dropped, and the previous TibrvMsg object is left unchanged.
            field.data=new TibrvMsg();
            getMessage().add("^xmldata^",xml);
        }catch(UnsupportedEncodingException e) {
            throw new MNestedException(ErrorCodes.errorCode0407,e);
        }catch(TibrvException e){
            throw new MNestedException(ErrorCodes.errorCode0407,e);
        }
    }
    
    public String getTextBody() throws MException {
        // Returns an empty string for a non-XML message, a missing or non-XML field, or a lookup
        // error. Only an encoding failure throws.
        if(field.type!=47) return "";
        Object o=null;
        String content=null;
        try {
            o= getMessage().get("^xmldata^");
            if(!(o instanceof TibrvXml))return "";
            TibrvXml xml=(TibrvXml)o;
            content= new String(xml.getBytes(),"UTF8");
        }catch(UnsupportedEncodingException e) {
            throw new MNestedException(ErrorCodes.errorCode0407,e);
        }catch(TibrvException e){
            return "";
        }
        return content;
    }
    
}
