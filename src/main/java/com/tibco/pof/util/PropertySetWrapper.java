package com.tibco.pof.util;

import com.tibco.external.PropertySet;

import java.util.Collection;

/**
 * PropertySetWrapper is a convenience class that wraps a PropertySet in another PropertySet
 * and uses the wrapped PropertySet as a fallback on all calls.  Overriding the necessary methods is a good way to make
 * a PropertySet capable of changing a vendor specific string (such as a connection URL) to work for a different
 * vendor by modifying the property value.
 */
public class PropertySetWrapper implements PropertySet {
    /**
     * Every call is passed on unchanged. Subclasses override a method to change values. The
     * wrapped set must be non-null, or every call throws NullPointerException.
     */
    protected PropertySet mPropSet = null;

	public PropertySetWrapper(PropertySet pPropSet) {
		mPropSet = pPropSet;
	}
	
	/**
	 * Returns the property names as String objects in a Collection.
	 * If no properties are defined, returns an empty Collection.
	 */
	public Collection getPropertyNames() {
		// Returns whatever the wrapped set returns. Changes made through it go to the wrapped set.
		return mPropSet.getPropertyNames();
	}
	
	/**
	 * Returns the value of the property with the specified name as a String.
	 * This method returns a null value if a property matching
	 * the specified name does not exist.
	 * @param pPropertyName The name of the property to return.
	 * @return String The value of the property.
	 */
	public String getProperty(String pPropertyName) {
		return mPropSet.getProperty(pPropertyName);
	}
	
	/**
	 * Returns true if the property with the specified name exists in the PropertySet.
	 */
	public boolean propertyExists(String pPropertyName) {
		return mPropSet.propertyExists(pPropertyName);
	}

	/**
	 * Sets the value of the property with the specified name.
	 * @param pPropertyName The name of the property to set.
	 * @param pValue The value of the property to set.
	 */
	public void setProperty(String pPropertyName, String pValue) {
		mPropSet.setProperty(pPropertyName,pValue);
	}
	
	/**
	 * Remove the property with the given name.
	 */
	public void removeProperty(String pPropertyName) {
		mPropSet.removeProperty(pPropertyName);
	}
}
