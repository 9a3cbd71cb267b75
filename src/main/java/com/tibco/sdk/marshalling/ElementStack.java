package com.tibco.sdk.marshalling;

import com.tibco.sdk.metadata.MClassDescription;

/**
 * Stack of the elements open during unmarshalling. Each entry pairs an element name with the
 * object built for it and its class description.
 */
public interface ElementStack
{
    /**
     * Pushes the given element name, object and class description onto the stack 
     * @param id Name of the element passed in
     * @param o Object that is passed in
     * @param classId The class description of the object
     */
    public void pushElement(String id, Object o, MClassDescription classId);
    
    /**
     * Sets a child object under the given name
     * @param pId Name of the child
     * @param o The child object
     */
    public void setChild(String pId, Object o);
    
    /**
     * Sets the given value
     * @param o The value
     */
    public void setValue(Object o);
    
    /**
     * @return The name of the element
     */
    public String getElementName();
    
    /**
     * @return The object that is currently on top of the stack
     */
    public Object getCurrentObject();
    
    /**
     * @return The class description of the current object
     */
    public MClassDescription getClassDescription();
    
    /**
     * Pops an element off the stack
     */
    public void popElement();

    /**
     * Clears the stack
     */
    public void clearStack();
}
