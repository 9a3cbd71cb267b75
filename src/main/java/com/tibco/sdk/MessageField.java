/*
 * Wraps one Rendezvous TibrvMsgField as a labelled name/value node, keeping the raw field
 * alongside a separate value object that subclasses such as TreeMessage may reset. One constructor
 * builds a field from a name and arbitrary data. The other wraps a whole TibrvMsg, optionally as a
 * copy, and marks the field as XML when the message holds a TibrvXml under "^xmldata^". The field
 * name serves both as the label and as the ordering key for KeyComparator. toString renders a type
 * tag chosen from the value's runtime class.
 */
package com.tibco.sdk;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvXml;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements an atomic <em>name/value</em> pair (e.g. a leaf node).
 * <br>
 * This class encapsulates a TibrvMsgField.
 * 
 */
public class MessageField implements NodeImpl, com.tibco.sdk.internal.KeyComparator.Keyed, Serializable {
    /**
     * Its data is what TreeMessage reads back as the underlying TibrvMsg, and its name is the
     * label.
     */
    protected TibrvMsgField field;
    
    /** The wrapped value object. */
    protected Object value = null;
    
    public MessageField(String name, Object data) {
        field = new TibrvMsgField();
        field.name = name;
        field.data = data;
        value = data;// set default, specific classes will set correct ones 
        field.id = 0;
        field.type = 0;
    }
    
    /**
     * field.name is never set on this path, so getLabel and getKey return null for a field built
     * from a message. A null msg is rejected with errorCode0409 before anything is allocated.
     */
    public MessageField(TibrvMsg msg, boolean copy) throws MException {
        if (msg == null)
            throw new com.tibco.sdk.MException(ErrorCodes.errorCode0409, "TibrvMsg");
        
		this.field = new TibrvMsgField();
        if(copy)
            try {
                // The TibrvMsg copy constructor gives this field its own message, so later edits
                // to the caller's msg do not show through. If the copy fails, the error is
                // rethrown as errorCode0407.
                this.field.data = new TibrvMsg(msg);
            }catch(TibrvException e){
                throw new MNestedException(ErrorCodes.errorCode0407,e);
            }
        else this.field.data=msg;
        
        this.field.id=0;
        Object o=null;
        // The XML check reads the caller's msg rather than the copy, and a TibrvException from get
        // is wrapped as errorCode0407.
        try {o= msg.get("^xmldata^");}catch(TibrvException e){
            throw new MNestedException(ErrorCodes.errorCode0407,e);
        }
        // a message carrying a TibrvXml body is typed as XML
        if(o instanceof TibrvXml)
            this.field.type = 47;
        else this.field.type=0;
        
        // value refers to the stored message, which is the copy when copy is true.
        this.value=this.field.data;
    }

    
    /**
     * Returns the label (e.g. the name).
     * @returns the label
     */
    public String getLabel() {
        return field.name;
    }
    
    /**********************************************************************<br>
     * Return the ordering key.
     * @returns the key
     */
    @Override
    public String getKey() {
        // The ordering key is simply the field name.
        return getLabel();
    }
    
    /**
     * Returns the wrapped value object.
     * @returns the wrapped value object.
     */
    public Object getValueObject() {
        return value;
    }
    
   /**
    * Clears both references when the object is finalized; nothing else is released.
    */
   public void finalize() throws Throwable {
       field=null;
       value=null;
   }
    
  
    // _________________________________________________________________________
    public String toString(){
        // A field named count holding Integer 5 renders as {count, M_INT, 5}, and a field named
        // name holding the String abc renders as {name, M_STRING, "abc"}. Float and Double both
        // print as M_REAL.
        StringBuffer sb = new StringBuffer();
        sb.append("{"); sb.append(getLabel());
        sb.append(", ");
        
        Object o = getValueObject();
        // The branches are tested in order and the first class that matches decides the tag.
        if (o instanceof Integer) {
            sb.append("M_INT, ");
            sb.append(o.toString());
        } else if (o instanceof Float) {
            sb.append("M_REAL, ");
            sb.append(o.toString());
        } else if (o instanceof Double) {
            sb.append("M_REAL, ");
            sb.append(o.toString());
        } else if (o instanceof Boolean) {
            sb.append("M_BOOLEAN, \"");
            sb.append(o.toString());
            sb.append("\"");
        } else if (o instanceof String) {
            sb.append("M_STRING, \"");
            sb.append(o.toString());
            sb.append("\"");
        } else if (o instanceof Short) {
            sb.append("M_INT, ");
            sb.append(o.toString());
        } else if (o instanceof Byte) {
            sb.append("M_INT, ");
            sb.append(o.toString());
        } else if (o instanceof Long) {
            sb.append("M_INT, ");
            sb.append(o.toString());
        } else if (o instanceof Integer) {
            sb.append("M_INT, ");
            sb.append(o.toString());
        } else if (o instanceof com.tibco.tibrv.TibrvMsgField) {
            sb.append("M_OPAQUE, ");
            sb.append(o.toString());
        } else if (o instanceof com.tibco.sdk.MTree) {
            sb.append("M_TREE, ");
            sb.append(o.toString());
        } else if (o instanceof java.util.Date) {
            sb.append("M_DATETIME, \"");
            sb.append(o.toString());
            sb.append("\"");
        } else if (o instanceof java.util.Date) {
            sb.append("M_OPDATA, ");
            sb.append(o.toString());
        } else if (o instanceof java.util.Date) {
            sb.append("M_BADDATA, ");
            sb.append(o.toString());
        } else if (o instanceof java.util.Date) {
            sb.append("M_ENCRYPTED, ");
            sb.append(o.toString());
        }
        else if(o instanceof byte[]) {
            // Byte arrays are decoded with the platform default charset, so bytes that are not
            // text may print as replacement characters.
            sb.append("M_BINARY, "+new String((byte[])o));
        } else if (o instanceof com.tibco.tibrv.TibrvXml) {
            sb.append("M_TIBRVXML, "+o);
        }
        else {
            // A null value and a TibrvMsg stored by the message constructor both end up here.
            // String.valueOf prints a null as "null".
            sb.append("M_UNKNOWN, ");
            sb.append(String.valueOf(o));
        }
        sb.append("}");
        return sb.toString();
    }
}
