/*
 * Holds one level of a serializer's context stack. The property set, type key, path prefix and
 * full name are fixed at construction. The description and result are set later by the readers and
 * writers working at that level.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MProperties;

public class PropertyContext {
    private MProperties properties;
    private String type;
    private String prefix;
    private String fullName;

    /**
     * sourceName and sourceValue are package-private and are never assigned within this class.
     */
    Object sourceName;
    Object sourceValue;
    private Object description;
    private Object result;

    public PropertyContext(MProperties properties, String type,
	    String prefix, String fullName) {
	this.properties = properties;
	this.type = type;
	this.prefix = prefix;
	this.fullName = fullName;
    }
    
    public Object getDescription() {
	return description;
    }
    
    public Object getResult() {
	return result;
    }
    
    public String getFullName() {
	return fullName;
    }
    
    public MProperties getProperties() {
	return properties;
    }

    public String getPrefix() {
	return prefix;
    }

    public String getType()  {
	return type;
    }
    
    public void setDescription(Object description) {
        this.description = description;
    }
    
    public void setResult(Object result) {
        this.result = result;
    }
}
