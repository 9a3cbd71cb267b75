package com.tibco.infra.tools.io;

import java.util.ListResourceBundle;

/**
 * This class extends ListResourceBundle and defines messages for the com.tibco.infra.tools.io
 * package
 */
public class IoMessages extends ListResourceBundle {

    /**
     * Each row pairs a key from IoMessageKeys with a pattern whose {0} is filled with the
     * directory path by SinkInitializationException.
     */
    static final Object[][] contents = {
        { IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_FOUND, "Trace output directory {0} does not exist" },
        { IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_DIR, "Trace output directory {0} is not a directory" },
        { IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_WRITEABLE, "Trace output directory {0} is not writeable" },

    };

    /**
     * Returns the contents of the resource bundle.
     * 
     * @return contents array Array containing the properties
     */
    @Override
    public Object[][] getContents() {
        // The shared static array is returned directly, so it must not be modified by callers.
        return contents;
    }

}
