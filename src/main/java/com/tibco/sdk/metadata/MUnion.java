/*
 * Declares a union data value: its member description, a value set by member name, value reads,
 * and XML output.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;

public interface MUnion extends MData
{
    MUnionMemberDescription getMember();
    
    void setValue(String name, Object value) throws MException;

    Object getValue() throws MException;

    Object getValue(Object defaultObject);
    
    String toXML() throws MException;
}
