/*
 * Holds shared instances of the built-in data types and turns type names into DataType objects.
 * parseString first sends names with a parameterised prefix to those types' parsing constructors,
 * then looks the name up in a table of the built-in constants, and otherwise builds a class or
 * union type from a global name. The table is filled on first use from the constants, so a new
 * built-in type must also be registered in initTypesByName to be found by name.
 */
package com.tibco.infra.AETypedData;

import com.tibco.infra.base.GlobalName;

import java.util.Hashtable;

public class DataTypes
{
    public static final DataType any_type    = new DataType("any", java.lang.Object.class);
    public static final DataType binary_type = new BinaryType(-1);
    public static final DataType boolean_type = new DataType("boolean", java.lang.Boolean.class);
    public static final DataType byte_type = new DataType("byte", java.lang.Byte.class);
    /**
     * Named "char.1", but parseString sends every char name to CharType first, so looking up
     * "char.1" yields a new CharType rather than this instance.
     */
    public static final DataType char1_type = new CharType(1);
    public static final DataType dateTime_tz_type = new DataType("dateTime.tz", DateTimeTz.class);
    public static final DataType dateTime_type = new DataType("dateTime", java.util.Date.class);
    public static final DataType date_type = new DataType("date", java.util.Date.class);
    /**
     * Both -1 values leave the name as plain "fixed", the one fixed name parseString does not pass
     * to the FixedType parser.
     */
    public static final DataType fixed_type = new FixedType(-1, -1);    // no length specified
    public static final DataType i1_type = new IntegerType(1);
    public static final DataType i2_type = new IntegerType(2);
    public static final DataType i4_type = new IntegerType(4);
    public static final DataType i8_type = new IntegerType(8);
    public static final DataType interval_type = new DataType("interval", Interval.class);
    public static final DataType r4_type = new RealType(4);
    public static final DataType r8_type = new RealType(8);
    public static final DataType string_type = new DataType("string", java.lang.String.class);
    public static final DataType time_type = new DataType("time", java.util.Date.class);
    public static final DataType ui1_type = new UnsignedIntegerType(1);
    public static final DataType ui2_type = new UnsignedIntegerType(2);
    public static final DataType ui4_type = new UnsignedIntegerType(4);
    public static final DataType ui8_type = new UnsignedIntegerType(8);
    public static final DataType void_type = new DataType("void", void.class);
    public static final DataType assocList_type = new DataType("assocList", AssocDataNode.class);
    public static final DataType url_type = new DataType("url", GlobalName.class);

    /**
     * Returns the shared constant for a registered name but a new object for each parameterised,
     * class or union name, so results should be compared with equals, which matches on name,
     * rather than ==.
     */
    public static DataType parseString(String name) throws DataTypeFormatException
    {
        // Parameterised prefixes are tried before the lookup table, so "fixed", "char" and
        // "binary" are always parsed by their own types; the plain "fixed", which has no length to
        // parse, is the registered type.
        if (name.startsWith("fixed") && !name.equals(fixed_type.getName()))
        {			// turn FixedType(1) into FixedType(1,0)
            // Only the prefix is tested, so a name such as "fixedpoint" also arrives here, and
            // FixedType rejects it because the text has no numeric length.
            DataType d = new FixedType(name);
            return d;
        }
        if (name.startsWith("char"))
        {
            DataType d = new CharType(name);
            return d;
        }
        if (name.startsWith("binary"))
        {
            DataType d = new BinaryType(name);
            return d;
        }
        if (name.startsWith("sequence"))
        {
            DataType d = new SequenceType(name);
            return d;
        }
        // The table is built on the first call that gets past the prefix checks, not when the
        // class loads.
        if (typesByName == null)
            initTypesByName();

        DataType d = (DataType)typesByName.get(name);
        if (d != null)
            return d;

        // substring(6) drops the six-character prefix "class:" or "union:"; a name with neither
        // prefix is taken whole, so an unknown word such as "foo" becomes a ClassType rather than
        // an error.
        if (name.startsWith("class:"))
        {
            d = new ClassType( new GlobalName(name.substring(6)) );
        }
        else if (name.startsWith("union:"))
        {
            d = new UnionType( new GlobalName(name.substring(6)) ); 
        }
        else
        {
            d = new ClassType( new GlobalName(name) );
        }
        return d;
    }

    /**
     * Each key is the constant's own name, for example "i4" for i4_type and "fixed" for
     * fixed_type.
     */
    private static void initTypesByName()
    {
        typesByName = new Hashtable();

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
     * Stays null until initTypesByName first runs.
     */
    private static Hashtable typesByName = null;
}
