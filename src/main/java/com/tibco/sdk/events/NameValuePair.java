/*
 * Holds a name and a string value, either of which may be null, readable through the two getters
 * or directly within the package.
 */
package com.tibco.sdk.events;

/**
 * A simple pair of a name and a value.
 */
class NameValuePair {
    /**
     * Both fields are package-visible and can be changed after construction.
     */
    String name;
    String value;
    
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    public String getName() {
        return name;
    }
    
    public String getValue() {
        return value;
    }
}
