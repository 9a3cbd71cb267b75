package com.tibco.infra.tools.log;

/**
 * Class containing message keys for the com.tibco.infra.tools.log package
 */

class LogMessageKeys {
    /**
     * Each value equals its name and must match a row in LogMessages; the trailing comments repeat
     * the patterns stored there, and the two must be kept in step.
     */
    public static final String MSG_CLASS_NOT_FOUND = "MSG_CLASS_NOT_FOUND"; // "error: could
                                                                            // not instantatiate {0}
                                                                            // : class not found
    public static final String MSG_NOT_A_SINK = "MSG_NOT_A_SINK"; // "error: class {0} is not a subclass of
                                                                  // Sink
    public static final String MSG_COULD_NOT_INSTANTIATE = "MSG_COULD_NOT_INSTANTIATE"; // "error:
                                                                                         // could
                                                                                         // not
                                                                                         // instantiate
                                                                                         // class {0}
    public static final String MSG_ILLEGAL_ACCESS = "MSG_ILLEGAL_ACCESS"; // "error: could not
                                                                           // instantatiate {0} :
                                                                           // illegal access
    public static final String MSG_COULD_NOT_INITIALIZE = "MSG_COULD_NOT_INITIALIZE"; // "error:
                                                                                       // could
                                                                                       // not
                                                                                       // initialize
                                                                                       // {0} :
                                                                                       // {1}
}
