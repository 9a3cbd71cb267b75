package com.tibco.sdk.AETypedData;

import com.tibco.sdk.metadata.MConstructionException;
import com.tibco.sdk.tools.DateTimeParser;

import java.io.Serializable;

/**
 * This class represents the data type an MAttribute.
 */
public class DataType implements Serializable {

	/**
	 * For length-bearing subtypes this is the full encoded name, such as "char.4", and it is the
	 * sole basis of equals().
	 */
	String	m_name;
	/**
	 * Null for container types, which makes isAssignable return false for any non-null value.
	 */
	Class	m_class;

	/**
	 * Instantiates a DataType object from the string representation and java class of the data type.
	 * 
	 * @param java_class
	 *            the class that is used to instantiate instances of the data type
	 * @param name
	 *            the name of the data type
	 */
	public DataType(String name, Class java_class) {
		m_name = name;
		m_class = java_class;
	}

	/**
	 * Returns the metadata pack representation name of the data type.
	 * 
	 * @return the metadata pack representation name of the data type
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns a Class class object for the java class that is used to instantiate the data type.
	 * 
	 * @return a java Class object that is used to instantiate the data type
	 */
	public Class getJavaClass() {
		return m_class;
	}

	/**
	 * Tests to see if the equivalence of a specified data type to this data type.
	 * <p>
	 * 
	 * @param object
	 *            the object containing the data type to which this object is compared
	 * @return true if the string representations of the data types are the same, false otherwise.
	 */
	public boolean equals(Object object) {
		// Equality is by name only. hashCode is not overridden to match.
		return (object instanceof DataType) ? (((DataType) object).getName().equals(m_name)) : false;
	}

	/**
	 * Tests to see if the data type represents a scalar (non-contained) data type.
	 * 
	 * @return true if the data type is a scalar, false otherwise.
	 */
	public boolean isScalar() {
		return !isContainer();
	}

	/**
	 * Tests to see if the data type represents a container (containment) data type.
	 * 
	 * @return true if the data type is a container data type, false otherwise.
	 */
	public boolean isContainer() {
		// "assocList" counts as a container by name although it is a plain DataType.
		return ((this instanceof UnionType) || (this instanceof SequenceType) || (this instanceof ClassType) || getName().equals("assocList")); //$NON-NLS-1$
	}

	/**
	 * Tests to see if a specified value can be assigned to the data type.
	 * <p>
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return true if the specified value can be assigned to the data type, false otherwise.
	 */
	public boolean isAssignable(Object value) {
		// For Character types, an empty or single character String is accepted before the null and
		// class checks.
		if ((value instanceof String) && (((String) value).length() <= 1) && m_class == Character.class) return true;

		if (value == null) return true;

		if (m_class == null) // data types without a java class, such as containers
		{
			return false;
		}

		return m_class.isInstance(value);
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The void type yields null, the byte type yields zero, any other type a new instance of its java class.
	 * 
	 * @return A value that is an instance of the data type.
	 * @throws MConstructionException
	 *             if the java class of the data type cannot be instantiated.
	 */
	public Object construct() throws MConstructionException {
		if (m_name.equals("void")) { //$NON-NLS-1$
			return null;
		}

		if (m_name.equals("byte")) { //$NON-NLS-1$
			// Byte has no no-argument constructor, so it is special-cased before newInstance.
			return new Byte("0"); //$NON-NLS-1$
		}

		try {
			// Fails for classes without a public no-argument constructor, such as the wrapper
			// types, and for a null class; either case becomes MConstructionException.
			return m_class.newInstance();
		}
		catch (Exception e) {
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a value that is an instance of the data type from its string representation.
	 * <p>
	 * Date and time types are parsed, the byte type is converted to a Byte; other types yield the string itself.
	 * 
	 * @param value
	 *            the initial value. This value must be assignable to the data type.
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the value cannot be constructed from the string, or the data type is an associative list.
	 */
	public Object construct(String value) throws MConstructionException {
		// A null string falls back to the default value, not null.
		if (value == null) {
			return construct();
		}

		if (m_name.equals("dateTime.tz")) { //$NON-NLS-1$
			return DateTimeParser.parseDateTimeTz(value);
		}

		else if (m_name.equals("dateTime")) { //$NON-NLS-1$
			return DateTimeParser.parseDateTime(value);
		}

		else if (m_name.equals("date")) { //$NON-NLS-1$
			return DateTimeParser.parseDate(value);
		}

		else if (m_name.equals("time")) { //$NON-NLS-1$
			return DateTimeParser.parseTime(value);
		}

		else if (m_name.equals("byte")) { //$NON-NLS-1$
			try {
				return new Byte(value);
			}
			catch (NumberFormatException nfe) {
				throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
			}
		}

		else if (m_name.equals("assocList")) //$NON-NLS-1$
		{
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}

		// an empty value of a non-string type yields null
		else if ((value.length() < 1) && (m_class != String.class)) {
			return null;
		}

		return value;
	}

	/**
	 * Returns the category for the simplified data type.
	 * 
	 * @return the category for the simplified data type.
	 */
	public int getCategory() {
		// Unlisted names give -1. Subclasses override this with their own fixed category.
		return (m_name.equals("dateTime") ? 16 : //$NON-NLS-1$
	        (m_name.equals("date") ? 6 : //$NON-NLS-1$
	                (m_name.equals("time") ? 5 : //$NON-NLS-1$
	                        (m_name.equals("string") ? 13 : //$NON-NLS-1$
	                                (m_name.equals("byte") ? 11 : //$NON-NLS-1$
	                                        (m_name.equals("dateTime.tz") ? 15 : //$NON-NLS-1$
	                                                (m_name.equals("assocList") ? 3 : //$NON-NLS-1$
	                                                -1))))))); //$NON-NLS-1$
	}
}
