// Stand-in for the maker's schema model: a simple or complex type definition.
package com.tibco.xml.schema;

public interface SmType {

    /** The name; null for an anonymous type. */
    String getName();

    /** The element content of a complex type; null for simple, empty or text content. */
    SmModelGroup getContentModel();

    /**
     * The interned name of the nearest built-in simple type that the value is derived from (such
     * as "boolean" or "string"); null for element-only content, unions and lists.
     */
    String getValueType();
}
