package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;

import java.io.Serializable;

/**
 * Extends Serializable, so Java serialization of an implementation needs every non-transient field
 * it holds to be serializable as well.
 */
public interface MData extends Serializable
{
    /**
     * Returns the class description for this data object.
     */
    public MClassDescription getClassDescription();

    public MTree serialize() throws MException;
    public MTree serialize(int msgType)  throws MException;

    /**
     * Redeclared public so callers can clone through the interface; an implementation may still
     * throw CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException;

    public int hashCode();

    public int getKind();

    /**
     * Get the value of an attribute by name as an Object
     * @param attrName the attribute name
     * @return value as Object, maybe null
     */
    public Object get(String attrName) throws MException;

    /**
     * Set the value of the attribute by name.
     * @param attrName the attribute name
     * @param value the new value
     */
    public void set(String attrName, Object value) throws MException;


    public MTrackingInfo getTrackingInfo();
    public void setTrackingInfo( MTrackingInfo trackingInfo );
}
