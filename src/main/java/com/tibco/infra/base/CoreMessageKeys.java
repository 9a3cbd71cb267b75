package com.tibco.infra.base;

/**
 * Class containing keys for error and debug messages generatable
 * by core classes belonging to the com.tibco.infra.base
 * package.
 *
 */

class CoreMessageKeys {

    /**
     * Sample error message
     */
    public static final String MSG_SAMPLE = "Error1";
}
