package com.tibco.sdk.metadata;

/**
  * An interface to the properties of a class attribute.
  */
public interface MAttributeDescription extends MMemberDescription
{
	/**
	  * Return the attribute name.
	  */
	public String getAttributeName();

	/**
	  * Return the class description associated with the
	  * attribute's type.
	  */
	public MClassDescription getAttributeClassDescription();

	/**
	  * Return the default attribute value.
	  */
	public Object getDefaultValue();

	/**
	  * Determine if the attribute is a named key attribute.
	  */
	public boolean isKey();

	/**
	  * Determine if the attribute is a named read only attribute.
	  */
	public boolean isReadOnly();

	/**
	  * Determine if the attribute is a named write only attribute.
	  */
	public boolean isWriteOnly();

	/**
	 * Alternate form of the attribute name, set separately from getAttributeName.
	 */
	public String getMangledAttributeName();
	public void setMangledAttributeName(String mangledName);


}
