package com.tibco.pof.entity;

import com.tibco.external.PropertySet;
import com.tibco.external.SecuredPropertySet;

import java.util.Collection;

/**
 * Includes all methods available on {@link com.tibco.pof.entity.Entity entity} 
 * objects.
 * 
 */
public interface Extendible extends PropertySet, SecuredPropertySet, Entity {
	
	// properties

    public boolean isPropertySet(String key);
    
    // secured properties
    
    public Collection getObscuredPropertyNames();

    /**
     * Obscured properties are kept apart from the plain properties reached through isPropertySet.
     */
    public String getObscuredProperty(String key);
    
    /**
     * Answers only for obscured properties and does not look at plain or transient properties.
     */
    public boolean isObscuredPropertySet(String key);
    
    /**
     * The key is a String here, whereas transient property names may be any Object.
     */
    public void setObscuredProperty(String key, String value);
    
    /**
     * Removing a key that is not set is not reported back to the caller.
     */
    public void removeObscuredProperty(String key);

    // transient properties
    
    /**
     * Answers a collection of the names of the transient properties available on this entity.
     * @return <code>Collection</code> of <code>Object</code>
     */
    public Collection getTransientPropertyNames();

    /**
     * Answers the value of a transient property.
     * @param name the name of the property
     * @return the value of the transient property
     */
    public Object getTransientProperty(Object name);
    
    /**
     * Sets the value of a transient property.
     * @param name the name of the property
     * @param value the value of the property
     */
    public void setTransientProperty(Object name, Object value);
    
    /**
     * Removes a transient property from the entity
     * @param name the name of the property
     */
    public void removeTransientProperty(Object name);

    /**
     * Answers if the named transient property has been set or defined on this entity. Note that this answers <code>true</code> if the transient property has been
     * explicitly set to <code>null</code> and <code>false</code> if it has not been set.
     * 
     * @param key name of the transient property.
     * @return boolean answering if the transient property has been set on this entity.
     */
    public boolean isTransientPropertySet(Object key);
    
    /**
     * Answers whether a transient property exists on this entity.  That is, if <code>get</code> on the transient property's key would answer null 
     * or an object.  If this answers <code>true</code> then get on the transient property key may return a non-null/null value.  If the transient property
     * is 'null' (which is answered by <code>get</code>, then isTransientPropertySet(key) will still answer true.
     * 
     * @param key the key for the transient property.
     * @return boolean answering <code>true</code> if the transient property key exists on this entity.
     */
    public boolean transientPropertyExists(Object key);
    
    
}
