/*
 * Data object whose attributes are read, written and cleared by name. It keeps null-marked
 * attributes distinct from unset ones, lists both, and renders its contents as XML or its null
 * attributes as an MTree.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

import java.util.Enumeration;

public interface MInstance extends MData
{
    public void set(String name, Object val) throws MException;
    public void unset(String name) throws MException;
    public void clear();
    public Object get(String name) throws MException;
    public Object get(String name, boolean bBase64) throws MException;
    public Object get(String name, Object def);
    public boolean isNullData(String attrName)  throws MException;
    public void setNullData(String attrName) throws MException;
    public Enumeration getAttributes();

    public String toXML() throws MException;

    /** Get the value of the attribute named */
    public Object getAttributeValue(String attributeName) throws MConstructionException;
    public Enumeration getAttributeNames();
    public Enumeration getNullAttributeNames();

    public com.tibco.sdk.MTree getNullList() throws MException;

}
