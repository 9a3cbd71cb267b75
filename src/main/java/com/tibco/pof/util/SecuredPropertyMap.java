package com.tibco.pof.util;

import com.tibco.external.SecuredPropertySet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Property set to store named properties (String key,worth) 
 * and secure properties (String key, SecureString) 
 * </p>
 * Append to encode property string value into byte encocode format
 * getProperties will give out decoded string
 *  
 */
 
public class SecuredPropertyMap extends PropertyMap implements SecuredPropertySet{
	
	/**
	 * Secured properties of this Map instance, stored encoded
	 */
 	protected Map mSecuredMap = new HashMap();  		
 	
 /**
  * Constructor for this class
  */
	public SecuredPropertyMap() {
	}	
 /**
  * Constructor for this class
  * @param regularMap named proterties map
  * @param securedMap secured properties map
  */
	public SecuredPropertyMap( Map regularMap ,Map securedMap) {
		// Both maps are kept by reference, so later changes to securedMap show through this
		// object.
		super (regularMap);
		mSecuredMap = securedMap;
	}		
	///// SECURED PROPERTYNAMES MAP METHODS	
	/**
	 * Get the secured property names as a collection
	 * @return the collection of the names
	 */
	public Collection getSecuredPropertyNames(){
		return mSecuredMap.keySet();
	}	
	/**
	 * Lookup a secured property's decoded value
	 * @param key the names of the property to get
	 * @return the decoded value, or the stored value if it cannot be decoded
	 */
	public String getSecuredProperty(String key){	
		// An absent key throws NullPointerException here rather than returning null.
		String encodedValue = mSecuredMap.get(key).toString();
		try{
			// Any decoding failure returns the stored text as is, so values stored without
			// encoding still read back.
			return new String(ConvertText.convertFrom(encodedValue));
		}catch (Exception eE){
		}
		return encodedValue;
	}
	
	/**
	 * Boolean for seeing if a property exists in the map.
	 * @param key String stating the name of th property you are looking for.
	 * @return - returns a boolean if the property is found.
	 */
	public boolean securedPropertyExists(String key) {
		return mSecuredMap.containsKey(key);
	}
	
	/**
	 * Sets the new value of this property 
	 * @param key the name of the property to set
	 * @param value the new value
	 */
	public void setSecuredProperty(String key, String value){
		String encodedValue = value;
		try{			
			// If encoding fails the plain value is stored; a null value throws inside the try,
			// which is swallowed, and null is stored.
			encodedValue = ConvertText.convertTo(value.toCharArray());
		}catch (Exception eE){			
		}
		mSecuredMap.put(key, encodedValue);
		
	}
	/**
	 * Remove the property value and name from the list 
	 * @param key the name of the property to remove
	 */
	public void removeSecuredProperty(String key){
		mSecuredMap.remove(key);
	}
}
