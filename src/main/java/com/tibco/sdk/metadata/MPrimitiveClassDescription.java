/*
 * Class descriptions for the built-in scalar types, with one shared static instance per data type.
 * Each instance is named by the scalar prefix followed by its data type's name and holds that data
 * type. construct makes a value of the type: assocList builds a DefaultAssocList on the class
 * registry, and every other type is delegated to its DataType. isSuperclass and isSubclass compare
 * types by data type name, and the any type matches everything.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.DataTypes;

public final class MPrimitiveClassDescription extends MBaseClassDescription {
	/**
	 * Instances are built during class initialization, in declaration order, from the names of the
	 * DataTypes constants.
	 */
	public static final MPrimitiveClassDescription m_any = new MPrimitiveClassDescription(
			DataTypes.any_type.getName());

	public static final MPrimitiveClassDescription m_boolean = new MPrimitiveClassDescription(
			DataTypes.boolean_type.getName());

	public static final MPrimitiveClassDescription m_binary = new MPrimitiveClassDescription(
			DataTypes.binary_type.getName());

	public static final MPrimitiveClassDescription m_byte = new MPrimitiveClassDescription(
			DataTypes.byte_type.getName());

	public static final MPrimitiveClassDescription m_char = new MPrimitiveClassDescription(
			DataTypes.char1_type.getName());

	public static final MPrimitiveClassDescription m_fixed = new MPrimitiveClassDescription(
			DataTypes.fixed_type.getName());

	public static final MPrimitiveClassDescription m_string = new MPrimitiveClassDescription(
			DataTypes.string_type.getName());

	public static final MPrimitiveClassDescription m_i1 = new MPrimitiveClassDescription(
			DataTypes.i1_type.getName());

	public static final MPrimitiveClassDescription m_i2 = new MPrimitiveClassDescription(
			DataTypes.i2_type.getName());

	public static final MPrimitiveClassDescription m_i4 = new MPrimitiveClassDescription(
			DataTypes.i4_type.getName());

	public static final MPrimitiveClassDescription m_i8 = new MPrimitiveClassDescription(
			DataTypes.i8_type.getName());

	public static final MPrimitiveClassDescription m_ui1 = new MPrimitiveClassDescription(
			DataTypes.ui1_type.getName());

	public static final MPrimitiveClassDescription m_ui2 = new MPrimitiveClassDescription(
			DataTypes.ui2_type.getName());

	public static final MPrimitiveClassDescription m_ui4 = new MPrimitiveClassDescription(
			DataTypes.ui4_type.getName());

	public static final MPrimitiveClassDescription m_ui8 = new MPrimitiveClassDescription(
			DataTypes.ui8_type.getName());

	public static final MPrimitiveClassDescription m_r4 = new MPrimitiveClassDescription(
			DataTypes.r4_type.getName());

	public static final MPrimitiveClassDescription m_r8 = new MPrimitiveClassDescription(
			DataTypes.r8_type.getName());

	public static final MPrimitiveClassDescription m_date = new MPrimitiveClassDescription(
			DataTypes.date_type.getName());

	public static final MPrimitiveClassDescription m_dateTime = new MPrimitiveClassDescription(
			DataTypes.dateTime_type.getName());

	public static final MPrimitiveClassDescription m_time = new MPrimitiveClassDescription(
			DataTypes.time_type.getName());

	public static final MPrimitiveClassDescription m_interval = new MPrimitiveClassDescription(
			DataTypes.interval_type.getName());

	public static final MPrimitiveClassDescription m_void = new MPrimitiveClassDescription(
			DataTypes.void_type.getName());

	public static final MPrimitiveClassDescription m_assocList = new MPrimitiveClassDescription(
			DataTypes.assocList_type.getName());

	public static final String SCALAR_PREFIX = "/tibco/public/scalar/ae/";

	/**
	 * Checks the prefix only, so /tibco/public/scalar/ae/x is accepted whatever follows;
	 * globalName must not be null.
	 */
	public static boolean isScalarName(String globalName) {
		return globalName.startsWith("/tibco/public/scalar/ae/");
	}

	/**
	 * A name that DataTypes.parseString rejects is ignored, so this constructor assigns no
	 * dataType and the description still exists.
	 */
	MPrimitiveClassDescription(String name) {
		super(null, "/tibco/public/scalar/ae/" + name);

		try {
			this.dataType = DataTypes.parseString(name);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the data type directly and skips the parse, so the name and the data type always
	 * agree.
	 */
	MPrimitiveClassDescription(DataType dt) {
		super(null, "/tibco/public/scalar/ae/" + dt.getName());
		this.dataType = dt;
	}

	/**
	 * Throws MConstructionException when there is no data type or the data type has no name.
	 */
	@Override
	public Object construct() throws MConstructionException {
		DataType dt = getDataType();

		if (null == dt) {
			throw new MConstructionException(
					"AESDKJ-0461");
		}

		String strName = dt.getName();

		if (null == strName) {
			throw new MConstructionException(
					"AESDKJ-0461");
		}

		// assocList values are built here around this description's class registry instead of
		// through the data type.
		if (strName.equals("assocList")) {
			MClassRegistry clsReg = getClassRegistry();
			return new DefaultAssocList(clsReg);
		}

		return dt.construct();
	}

	/**
	 * Returns true when this is the any type, when clsDesc is null (the type is then compared with
	 * itself), when clsDesc has no data type, or when both names match. Two descriptions whose
	 * data type names differ, neither being any, give false. This description's data type must be
	 * non-null.
	 */
	@Override
	public boolean isSuperclass(MClassDescription clsDesc) {
		clsDesc = (MClassDescription) clsDesc;

		DataType dt = getDataType();

		DataType dtOther = (clsDesc == null) ? dt : clsDesc.getDataType();

		String strName = dt.getName();

		if (strName.equals("any"))
			return true;
		if (dtOther == null || strName.equals(dtOther.getName()))
			return true;

		return false;
	}

	/**
	 * Returns true when this is the any type or when clsDesc's data type has the same name; unlike
	 * isSuperclass, clsDesc and its data type must both be non-null.
	 */
	@Override
	public boolean isSubclass(MClassDescription clsDesc) {
		String strName = getDataType().getName();

		if (strName.equals("any"))
			return true;
		if (clsDesc.getDataType().getName().equals(strName))
			return true;

		return false;
	}
}
