/*
 * A data type named "boolean" whose values are Boolean objects parsed from text. construct() with
 * no argument gives false.
 */
package com.tibco.sdk.AETypedData;

import com.tibco.sdk.metadata.MConstructionException;

/**
 * This class represents the boolean data type.
 */
public class BooleanType extends DataType {

	public BooleanType() {
		super("boolean", Boolean.class); //$NON-NLS-1$
	}

	/**
	 * Boolean has no no-argument constructor, so the default value is false.
	 */
	public Object construct() throws MConstructionException {
		return Boolean.FALSE;
	}

	/**
	 * Accepts "true"/"false" in any case and "1"/"0"; a null or empty string yields null.
	 */
	public Object construct(String value) throws MConstructionException {
		// Null or empty text means no value, rather than false.
		if ((value == null) || (value.equals(""))) //$NON-NLS-1$
		{
			return null;
		}
		// Only the exact strings "1" and "0" count as digits, and surrounding spaces are not
		// trimmed. So " true" or "yes" ends in MConstructionException with this type's name.
		if (value.equalsIgnoreCase("true") || value.equals("1")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return Boolean.TRUE;
		}
		if (value.equalsIgnoreCase("false") || value.equals("0")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return Boolean.FALSE;
		}
		throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
	}

	/**
	 * The category for the boolean data type.
	 */
	public final int getCategory() {
		return 10;
	}
}
