package com.tibco.infra.tools.log;

import com.tibco.infra.base.CoreException;

/**
 * Exception class to represent errors during logging
 */

public class LogException extends CoreException {

    // the default module is set to "com.tibco.infra.tools.log.LogMessages"
    final static String defaultModule = "com.tibco.infra.tools.log.LogMessages";

    /**
     * Constructor for this class
     * 
     * @param msgKey
     *            the msgKey which is used to lookup the message string
     */

    public LogException(String msgKey) {
        // Messages come from LogMessages, so msgKey should be one of the LogMessageKeys constants.
        super(defaultModule, msgKey);
    }

    /**
     * Constructor for this class
     * 
     * @param msgKey
     *            the msgKey which is used to lookup the message string
     * @param args
     *            an array of objects, which will be used as formatting arguments
     */

    public LogException(String msgKey, Object[] args) {
        super(defaultModule, msgKey, args);
    }

    /**
     * Constructor for this class
     * 
     * @param msgKey
     *            the msgKey which is used to lookup the message string
     * @param arg
     *            a single object, which will be used as a formatting argument
     */

    public LogException(String msgKey, String arg) {
        // The single argument fills placeholder {0}; MSG_COULD_NOT_INITIALIZE also uses {1}, so it
        // needs the array form.
        super(defaultModule, msgKey, new String[] { arg });
    }

}
