package com.tibco.infra.tools.io;

import com.tibco.infra.base.CoreException;

/**
 * Exception class to represent errors during sink initialisation
 */

public class SinkInitializationException extends CoreException {

    /**
     * The default resource bundle for com.tibco.infra.tools.io.SinkInitializationException is
     * com.tibco.infra.tools.io.IoMessages
     */
    final static String defaultModule = "com.tibco.infra.tools.io.IoMessages";

    /**
     * Constructor for the SinkInitializationException exception class
     * 
     * @param msgKey
     *            the message key for localization
     * 
     */
    public SinkInitializationException(String msgKey) {
        // Messages are looked up in IoMessages by key, so msgKey should be one of the
        // IoMessageKeys constants.
        super(defaultModule, msgKey);
    }

    /**
     * 
     * Constructor for the SinkInitializationException exception class
     * 
     * @param msgKey
     *            the message key for localization
     * @param args
     *            arguments for the message configured with key <CODE>msgKey</CODE>
     * 
     */

    public SinkInitializationException(String msgKey, Object[] args) {
        super(defaultModule, msgKey, args);
    }

    /**
     * Constructor for the SinkInitializationException exception class
     * 
     * @param msgKey
     *            the message key for localization
     * @param arg
     *            single argument for the message configured with key <CODE>msgKey</CODE>
     * 
     */

    public SinkInitializationException(String msgKey, String arg) {
        // The single argument is wrapped in an array so it fills placeholder {0} of the message
        // pattern.
        super(defaultModule, msgKey, new String[] { arg });
    }

}
