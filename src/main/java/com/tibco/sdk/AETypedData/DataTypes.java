package com.tibco.sdk.AETypedData;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.metadata.MAssocList;
import com.tibco.sdk.metadata.MInterval;

import java.util.Date;
import java.util.Hashtable;

/**
 * Various utility methods for dealing with data types.
 */
public class DataTypes {

	/**
	 * Valid data type.
	 */
	public static final DataType	any_type			= new DataType("any", Object.class);                 //$NON-NLS-1$

	/**
	 * Valid data type.
	 */
	public static final DataType	binary_type			= new BinaryType(-1);

	/**
	 * Valid data type.
	 */
	public static final DataType	boolean_type		= new BooleanType();

	/**
	 * Valid data type.
	 */
	public static final DataType	byte_type			= new DataType("byte", Byte.class);                  //$NON-NLS-1$

	/**
	 * Valid data type.
	 */

	public static final DataType	char1_type			= new CharType(1);

	/**
	 * Valid data type.
	 */
	public static final DataType	dateTime_tz_type	= new DataType("dateTime.tz", DateTimeTz.class);     //$NON-NLS-1$

	/**
	 * Valid data type.
	 */
	public static final DataType	dateTime_type		= new DataType("dateTime", Date.class);    //$NON-NLS-1$

	/**
	 * Valid data type.
	 */
	public static final DataType	date_type			= new DataType("date", Date.class);        //$NON-NLS-1$

	/**
	 * Fixed valid data type.
	 */
	public static final DataType	fixed_type			= new FixedType(-1, -1);

	/**
	 * Valid data type.
	 */
	public static final DataType	i1_type				= new IntegerType(1);

	/**
	 * Valid data type.
	 */

	public static final DataType	i2_type				= new IntegerType(2);

	/**
	 * Valid data type.
	 */
	public static final DataType	i4_type				= new IntegerType(4);

	/**
	 * Valid data type.
	 */
	public static final DataType	i8_type				= new IntegerType(8);

	/**
	 * Valid data type.
	 */
	public static final DataType	interval_type		= new MInterval();

	/**
	 * Valid data type.
	 */
	public static final DataType	r4_type				= new RealType(4);

	/**
	 * Valid data type.
	 */
	public static final DataType	r8_type				= new RealType(8);

	/**
	 * String valid data type.
	 */
	public static final DataType	string_type			= new DataType("string", String.class);          //$NON-NLS-1$

	/**
	 * Valid data type.
	 */

	public static final DataType	time_type			= new DataType("time", Date.class);    //$NON-NLS-1$

	/**
	 * Valid data type.
	 */
	public static final DataType	ui1_type			= new UnsignedIntegerType(1);

	/**
	 * Valid data type.
	 */
	public static final DataType	ui2_type			= new UnsignedIntegerType(2);

	/**
	 * Valid data type.
	 */
	public static final DataType	ui4_type			= new UnsignedIntegerType(4);

	/**
	 * Valid data type.
	 */

	public static final DataType	ui8_type			= new UnsignedIntegerType(8);

	/**
	 * Valid data type.
	 */

	public static final DataType	void_type			= new DataType("void", Void.class);              //$NON-NLS-1$

	/**
	 * Valid assicativeList data type.
	 */
	public static final DataType	assocList_type		= new DataType("assocList", MAssocList.class);	 //$NON-NLS-1$

	/**
	 * Valid url data type.
	 */
	public static final DataType	url_type			= new DataType("url", GlobalName.class);         //$NON-NLS-1$;

	/**
	 * Returns a data type with an MDataType string value.
	 */
	public static DataType parseString(String name) throws DataTypeException {
		// The prefix checks run before the table lookup because these names carry parameters, such
		// as "char.4" or "fixed.10.2", and cannot be table keys. A "char" name without a length
		// therefore fails to parse and is never looked up; the plain "fixed", which has no digits to
		// parse, is.
		if (name.startsWith("fixed") && !name.equals(fixed_type.getName())) //$NON-NLS-1$
		{
			return new FixedType(name);
		}

		if (name.startsWith("char")) //$NON-NLS-1$
		{
			return new CharType(name);
		}

		if (name.startsWith("binary")) //$NON-NLS-1$
		{
			return new BinaryType(name);
		}

		if (name.startsWith("sequence")) //$NON-NLS-1$
		{
			return new SequenceType(name);
		}

		// The table is built lazily on first use. The check and fill are unsynchronized.
		if (typesByName == null) {
			initTypeTable();
		}

		DataType type = (DataType) typesByName.get(name);
		if (type != null) {
			return type;
		}

		// The 6 characters of "class:" or "union:" are stripped to leave the bare type name.
		if (name.startsWith("class:")) //$NON-NLS-1$
		{
			return new ClassType(name.substring(6));
		}

		if (name.startsWith("union:")) //$NON-NLS-1$
		{
			return new UnionType(name.substring(6));
		}

		// any other name is treated as a class type
		return new ClassType(name);
	}

	/**
	 * Keys are each type's getName(), so parameterized defaults register under "binary", "char.1"
	 * and "fixed". Non-fixed names never reach the "fixed" key because of the prefix check above.
	 */
	private static void initTypeTable() {
		typesByName = new Hashtable(29);
		typesByName.put(any_type.getName(), any_type);
		typesByName.put(binary_type.getName(), binary_type);
		typesByName.put(boolean_type.getName(), boolean_type);
		typesByName.put(byte_type.getName(), byte_type);
		typesByName.put(char1_type.getName(), char1_type);
		typesByName.put(dateTime_tz_type.getName(), dateTime_tz_type);
		typesByName.put(dateTime_type.getName(), dateTime_type);
		typesByName.put(date_type.getName(), date_type);
		typesByName.put(fixed_type.getName(), fixed_type);
		typesByName.put(i1_type.getName(), i1_type);
		typesByName.put(i2_type.getName(), i2_type);
		typesByName.put(i4_type.getName(), i4_type);
		typesByName.put(i8_type.getName(), i8_type);
		typesByName.put(interval_type.getName(), interval_type);
		typesByName.put(r4_type.getName(), r4_type);
		typesByName.put(r8_type.getName(), r8_type);
		typesByName.put(string_type.getName(), string_type);
		typesByName.put(time_type.getName(), time_type);
		typesByName.put(ui1_type.getName(), ui1_type);
		typesByName.put(ui2_type.getName(), ui2_type);
		typesByName.put(ui4_type.getName(), ui4_type);
		typesByName.put(ui8_type.getName(), ui8_type);
		typesByName.put(void_type.getName(), void_type);
		typesByName.put(assocList_type.getName(), assocList_type);
		typesByName.put(url_type.getName(), url_type);
	}

	/**
	 * Built by initTypeTable on first lookup; until then it is null.
	 */
	private static Hashtable	typesByName	= null;

}
