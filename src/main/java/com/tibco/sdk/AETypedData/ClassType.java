package com.tibco.sdk.AETypedData;

/**
 * This class represents a class data type.
 */
/*
 * Items in a ClassType do not actually get validation or text to value conversion or value to textVersion no matter what their data type is,
 * ClassTypes only define the type of their children, which is where the validation and conversion takes place.
 */
public class ClassType extends DataType {

    public ClassType(String type) {
        // Null class: no value but null is assignable and the inherited construct() fails.
        super(type, null);
    }

    public final int getCategory() {
        // Final, so subclasses cannot change the category.
        return 0;
    }

}
