package com.tibco.sdk.properties;

import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyAttribute;
import com.tibco.sdk.tools.MNameValuePair;

/**
 * an MPropertyAttribute that wraps an <code>MNameValuePair</code>
 * 
 * @see MNameValuePair
 */
public class NameValueAttribute extends AbstractPropertyElement implements
		MPropertyAttribute {

	/**
	 * Holds name and value exactly as given; getName and getValue just read this pair back.
	 */
	MNameValuePair nameValue;

	/**
	 * @param name
	 *            the name of the attribute
	 * @param value
	 *            the value of the attribute
	 * @param path
	 * @param owner
	 */
	NameValueAttribute(String name, Object value, String path,
			MProperties owner) {
		super(path, owner);
		// The owner and path go only to the base class; the value is stored as given.
		nameValue = new MNameValuePair(name, value);
	}

	/**
	 * @see MPropertyAttribute#getName()
	 */
	public String getName() {
		return nameValue.getName();
	}

	/**
	 * The Java class name of the value, or null for a null value.
	 */
	public String getTypeName() {
		Object value = nameValue.getValue();
		return value == null ? null : value.getClass().getName();
	}

	/**
	 * @see MPropertyAttribute#getValue()
	 */
	public Object getValue() {
		return nameValue.getValue();
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer(getName());
		stringBuffer.append(" : ");
		// A null value is written as "null" because StringBuffer.append(Object) does so.
		stringBuffer.append(getValue());
		return stringBuffer.toString();
	}

}
