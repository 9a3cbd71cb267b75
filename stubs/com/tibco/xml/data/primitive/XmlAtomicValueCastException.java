// Stand-in for the maker's exception thrown when a typed XML value cannot be cast to the type asked for.
package com.tibco.xml.data.primitive;

public class XmlAtomicValueCastException extends Exception {

    public XmlAtomicValueCastException(String message) {
        super(message);
    }

    public XmlAtomicValueCastException(String message, Throwable cause) {
        super(message, cause);
    }
}
