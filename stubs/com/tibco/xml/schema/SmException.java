// Stand-in for the maker's schema model error.
package com.tibco.xml.schema;

public class SmException extends Exception {

    public SmException(String message) {
        super(message);
    }

    public SmException(String message, Throwable cause) {
        super(message, cause);
    }
}
