package com.tibco.sdk.metadata;

import com.tibco.sdk.internal.KeyComparator;

/**
 * Default implementation of MDefaultAttributeDescription.
 *
 *
 */
class Attribute extends MetaBase implements MAttributeDescription, KeyComparator.Keyed {
	
	/**
	 * The composited attribute.
	 */
	MAttributeDescription attributeDescription;
	String attributeClassName;
	MClassDescription attributeClass;
	MClassDescription declaringClass;
	Object defaultValue=null;
	private String defaultValueText = null;
	protected String attributeName;
	protected String mangledAttributeName;
	
	protected boolean key;
	protected boolean readOnly;
	protected boolean writeOnly;
	
	/**
	 * The constructor.
	 */
	public Attribute(String attributeName, MClassDescription declaringClass,
		String attributeClassName, Object defaultValue,
		String defaultValueText, boolean key, boolean readOnly, boolean writeOnly) {
		this.declaringClass = declaringClass;
		this.attributeClassName = attributeClassName;
		this.attributeName = attributeName;
		this.defaultValueText = defaultValueText;
		this.defaultValue = defaultValue;
		this.key = key;
		this.readOnly = readOnly;
		this.writeOnly = writeOnly;
		// The default is registered with the declaring class during construction, so
		// declaringClass must be non-null.
		this.declaringClass.addDefaultValue(attributeName, getDefaultValue());
	}

	public Attribute(String defaultAttributeName,
					  MClassDescription declaringClass, MClassDescription defaultAttributeClass,
					  Object defaultValue, boolean key, boolean readOnly, boolean writeOnly) {
	
		this(defaultAttributeName, declaringClass, defaultAttributeClass.getFullName(), defaultValue,null, key, readOnly, writeOnly);
		// Assigned after this(...). That call had no default text, so no registry lookup happened
		// during it.
		attributeClass = defaultAttributeClass;

	}

	/**
	 * Returns the MClassDescription of the attribute.
	 */
	public MClassDescription getAttributeClassDescription() {
		// Resolved lazily through the declaring class's registry and retried while the name is not
		// registered.
		if ( attributeClass == null && attributeClassName != null ) {
			attributeClass = this.getDeclaringClassDescription().getClassRegistry().getClassDescription(this.attributeClassName);
		}
		return this.attributeClass;
	}

    public String getMangledAttributeName() {
        return mangledAttributeName;
    }
    public void setMangledAttributeName(String name) {
        mangledAttributeName = name;
    }
    
	/**
	 * Returns the name of the attribute.
	 */
	public String getAttributeName() {
		return this.attributeName;
	}
	
	/**
	 * Returns the <code>MClassDescription</code> of the declaring class.
	 */
	public MClassDescription getDeclaringClassDescription() {
		return this.declaringClass;
	}
	
	/**
	 * Returns the default value of the attribute. The value could be <code>null</code>.
	 *
	 * @return a default <code>Object</code> or <code>null</code>
	 */
	public Object getDefaultValue() {
		// A failed parse still clears the text through setDefaultValue, so later calls return null
		// without retrying. An unresolved type returns early and keeps the text.
		if (defaultValue == null && defaultValueText != null) {
			Object o = null;
			try {
				MClassDescription type = this.getAttributeClassDescription();
				if (type == null) {
					return null;
				}
				o = type.getDataType().construct(defaultValueText);
			} catch (Exception e) {
				// eat this exception.
			}
			
			this.setDefaultValue(o);
		}

	    return this.defaultValue;

	}
	
	/**
	 * Implement KeyComparator.Keyed
	 */
	public String getKey() {
		return getAttributeName();
	}	
	
	/**
	 * Return true if this attribute should be used as the key field of the declaring class.
	 *
	 */
	public boolean isKey() {
		return key;
	}

	/**
	 * Return true if this attribute is for reading only.
	 *
	 */
	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Return true if this attribute is for writing only.
	 *
	 */
	public boolean isWriteOnly() {
		return this.writeOnly;
	}
	
	/**
	 * Specify the new default value for this default member description.
	 * This must be of an intended type and will invalidate the text
	 * representation of the default value, if any.
	 *
	 * @param val the default value for the member.
	 */
	void setDefaultValue(Object val) {
		this.defaultValue = val;
		this.defaultValueText = null; // invalidate the text representation (if was set).
	}
	
	/**
	 * Return a String representation of this attribute description.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name="); sb.append(this.getAttributeName());
		sb.append(", declaring-class="); sb.append(this.declaringClass.getShortName());
		sb.append(", attribute-class="); sb.append(this.attributeClassName);
		sb.append(", default-value=");
		Object d = this.getDefaultValue();
		if (d != null ) {
			sb.append(d);
		}
		
		sb.append(", is-key="); sb.append(this.isKey());
        sb.append(", is-read-only="); sb.append(this.isReadOnly());
        sb.append(", is-write-only="); sb.append(this.isWriteOnly());
		return sb.toString();
	}
	
	/**
	 * Return true if the member description is internally
	 * consistent and has valid references (of the correct type) to
	 * both its member class and declaring class.
	 *
	 *@return is true if properly initialized.
	 */
	public synchronized boolean isOK() {
		// Only resolution of the attribute class is checked.
		return this.getAttributeClassDescription() != null;
	}

	/**
	 * Return true if the member description is internally
	 * consistent and has valid references (of the correct type) to
	 * both its member class and declaring class. If references have
	 * not been set, the errors are appended to the given buffer.
	 *
	 *@return is true if properly initialized.
	 */
	public synchronized boolean isOK(StringBuffer sb) {
		if (this.isOK())
			return true;
		else {
			sb.append("\nError for MDefaultAttributeDescription: " + this.attributeName);
			if (this.getAttributeClassDescription() == null) {
				sb.append("\nAttributeClass is null, its string value is" + this.attributeClassName);
			}
			return false;
		}
	}

}
