/*
 * An exception type for the Hawk microagent classes. It is built from a message code plus up to
 * eight arguments, or from an argument array, and every argument goes unchanged to MException.
 * Every constructor is package-private, so only classes in this package can create one.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MException;

/**
 * Exception raised by the Hawk microagent support classes.
 */
public class MHawkException extends MException {
    /**
     * Builds an exception with a null message code. The cast selects the single-String
     * constructor, since a bare null would match both it and the Object[] one.
     */
    MHawkException() {
	this((String) null);
    }

    MHawkException(final String messageCode) {
	super(messageCode);
    }

    MHawkException(final String messageCode, final Object args1) {
	super(messageCode, args1);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2) {
	super(messageCode, args1, args2);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3) {
	super(messageCode, args1, args2, args3);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3, final Object args4) {
	super(messageCode, args1, args2, args3, args4);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3, final Object args4, final Object args5) {
	super(messageCode, args1, args2, args3, args4, args5);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3, final Object args4, final Object args5, final Object args6) {
	super(messageCode, args1, args2, args3, args4, args5, args6);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3, final Object args4, final Object args5, final Object args6, final Object args7) {
	super(messageCode, args1, args2, args3, args4, args5, args6, args7);
    }

    MHawkException(final String messageCode, final Object args1, final Object args2, final Object args3, final Object args4, final Object args5, final Object args6, final Object args7, final Object args8) {
	super(messageCode, args1, args2, args3, args4, args5, args6, args7, args8);
    }

    /**
     * Takes the arguments as an array, for callers that need more than the eight the fixed-arity
     * constructors allow.
     */
    MHawkException(final String messageCode, final Object[] args) {
	super(messageCode, args);
    }
}
