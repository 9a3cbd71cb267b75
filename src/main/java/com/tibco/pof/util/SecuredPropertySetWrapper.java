package com.tibco.pof.util;

import com.tibco.external.SecuredPropertySet;

import java.util.Collection;

/**
 * Delegates every secured call to the wrapped set; aSet is also passed to the parent for the plain
 * properties.
 */
public class SecuredPropertySetWrapper extends PropertySetWrapper implements SecuredPropertySet {
	protected SecuredPropertySet mSecPropSet  = null;
	public SecuredPropertySetWrapper( SecuredPropertySet aSet) {
		super (aSet);
		// Kept separately so secured calls reach the wrapped set without casting the parent's
		// reference.
		mSecPropSet = aSet; 
	}
	
	/** Get the secured property names as a collection
	* @return the collection of the names
	*/
	  
	public Collection getSecuredPropertyNames(){
		return mSecPropSet.getSecuredPropertyNames();
	}
	/** Lookup a secured property's value
	* @param key the names of the property to get
	* @return the property's value
	*/
	public String getSecuredProperty(String key){
		return mSecPropSet.getSecuredProperty( key);
	}
	
	/** Shows if this properties name exists in this securedPropertyMap
	* @param key the name of the property to look for
	*/
	public boolean securedPropertyExists(String key){
		return mSecPropSet.securedPropertyExists(key);
	}
	
	/** Sets the new value of this property 
	* @param key the name of the property to set
	* @param value the new value
	*/
	public void setSecuredProperty(String key, String value){
		mSecPropSet.setSecuredProperty(key, value);
		
	}
	/** Remove the property value and name from the list 
	* @param key the name of the property to remove
	*/
	public void removeSecuredProperty(String key){
		mSecPropSet.removeSecuredProperty(key);
	}
}
