package com.tibco.sdk.AETypedData;

/**
 * This class represents a union data type.
 */
/*
 * unions in a UnionType do not actually get validation or text to value conversion or value to text conversion no matter what their data type is,
 * UnionTypes only define the type of their children, which is where the validation and conversion takes place.
 */
public class UnionType extends DataType {

    /**
     * Creates an instance of this data type.
     */
    public UnionType(String type) {
        // The name is stored as given, without the "union:" prefix that parseString strips.
        super(type, null);
    }


    /**
     * The null class means only null is assignable.
     */
    public final int getCategory() {
        return 2;
    }
}
