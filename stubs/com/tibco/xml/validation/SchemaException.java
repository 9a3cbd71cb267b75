// Stand-in for the maker's validation error raised when a schema cannot be read.
package com.tibco.xml.validation;

public class SchemaException extends Exception {

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
