/*
 * Declares how a reader turns an incoming value into the SDK's Java types: one read method per
 * data type, each of which may throw MException, plus passThrough for a value kept as it is,
 * acceptsValue to test whether a value is handled, and deserialize for a whole value.
 * XmlDataHandler implements every method but deserialize and picks among the read methods by data
 * type category in convertText.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MInterval;

import java.math.BigDecimal;
import java.util.Date;

public interface ValueReader
{
    public Object passThrough(Object any) throws MException;
    
    public byte[] readBinary(Object any) throws MException;
    
    public String readString(Object any) throws MException;
    
    public Byte readByte(Object any) throws MException;
    
    public Boolean readBoolean(Object any) throws MException;
    
    public Date readDate(Object any) throws MException;
    
    public Date readDateTime(Object any) throws MException;
    
    public BigDecimal readDecimal(Object any) throws MException;
    
    public Number readInteger(Object any) throws MException;
    
    public MInterval readInterval(Object any) throws MException;
    
    public Number readFloat(Object any) throws MException;
    
    public String readPlainString(Object any) throws MException;
    
    public Date readTime(Object any) throws MException;
    
    boolean acceptsValue(Object any) throws MException;
    
    Object deserialize(Object any) throws MException;
    
}
