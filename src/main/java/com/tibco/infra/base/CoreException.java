package com.tibco.infra.base;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Thrown by core classes.
 *
 */
public class CoreException extends Exception {

    /**
     * Optional string argument to specify the detailed
     * nature of the exception.
     */
    private String detail = null;

    /** The module name */
    private String module = null;

    /** The message key */
    private String key = null;

    /**
     * The object(s) used in formatting the message text
     * specified by the key.
     */
    private Object[] arguments = null;

    /**
     * The default module name
     */
    static final String defaultModule = "com.tibco.infra.base.CoreMessages";

    /**
     * Construct a new exception.
     *
     * @param module The name of the module (typically a class)
     * where the error occurred.
     * @param key The key representing the error (e.g. MSG_INVALID_METHOD).
     * @param arguments Array of strings or objects used to format a message.
     */
    public CoreException(String module, String key, Object[] arguments)
    {
        this.module = module;
        this.key = key;
        this.arguments = arguments;
    }

    /**
     * Message without format arguments.
     */
    public CoreException(String module, String key)
    {
        this(module, key, null);
    }

    /**
     * Construct a new exception.
     *
     * @param key The key representing the error (e.g. MSG_INVALID_METHOD).
     * @param arguments Array of strings or objects used to format a message.
     */
    public CoreException(String key, Object[] arguments)
    {
        // Messages are looked up in CoreMessages when no module is given.
        module = defaultModule;
        this.key = key;
        this.arguments = arguments;
    }

    /**
     * Construct a new exception.
     *
     * @param key The key representing the error (e.g. MSG_INVALID_METHOD).
     */
    public CoreException(String key)
    {
        this(defaultModule, key, null);
    }

    /*
     * Construct a new exception copying the state of another one.
     *
     * @param e
     */
    public CoreException(CoreException e)
    {
        // A null source yields an exception whose module and key are both null, so getMessage
        // returns null.
        if (e != null)
        {
            detail = e.detail;
            module = e.module;
            key = e.key;
            arguments = e.arguments;
        }
    }

    /**
     * Retrieve the localized explanation message associated
     * with this exception.
     *
     * @return The localized explanation message associated
     * with this exception.
     */
    @Override
    public String getMessage()
    {
        String message = null;

        try
        {
            // The module names a resource bundle and the key an entry in it; arguments fill {0},
            // {1} and so on.
            message = MessageFormat.format(
                    ResourceBundle.getBundle(module).getString(key),
                    arguments);
        }
        catch (Exception e)
        {
            System.err.println("error retrieving message " + key + " from module " + module + " : " + e.getMessage());
        }
        return message;
    }
}
