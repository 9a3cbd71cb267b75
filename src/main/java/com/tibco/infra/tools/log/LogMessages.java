/*
 * Supplies the English message templates for the log package as a resource bundle. LogException
 * names this bundle as its default module, and {0} and {1} in each text stand for the formatting
 * arguments given with the key.
 */
package com.tibco.infra.tools.log;

import java.util.ListResourceBundle;

public class LogMessages extends ListResourceBundle {

    /**
     * Each row pairs a LogMessageKeys constant with its text; lookup is by that exact key string.
     */
    static final Object[][] contents = {
        { LogMessageKeys.MSG_CLASS_NOT_FOUND, "error: could not instantatiate {0} : class not found" },
        { LogMessageKeys.MSG_NOT_A_SINK, "error: class {0} is not a subclass of Sink" },
        { LogMessageKeys.MSG_COULD_NOT_INSTANTIATE, "error: could not instantiate class {0}" },
        { LogMessageKeys.MSG_ILLEGAL_ACCESS, "error: could not instantatiate {0} : illegal access" },
        { LogMessageKeys.MSG_COULD_NOT_INITIALIZE, "error: could not initialize {0} : {1}" }
    };

    /**
     * Returns the contents of the resource bundle.
     * 
     * @return contents Array containing the properties
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }
}
