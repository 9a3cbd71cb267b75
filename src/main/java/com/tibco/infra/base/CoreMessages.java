package com.tibco.infra.base;

import java.util.ListResourceBundle;

/**
 * This class maintains a list of name/value pairs for all the messages
 * that are specific to the com.tibco.infra.base package.
 */
public class CoreMessages extends ListResourceBundle {

    /**
     * Keys come from CoreMessageKeys; the texts are MessageFormat patterns.
     */
    static final Object[][] contents = {
         {CoreMessageKeys.MSG_SAMPLE, "Error in {0}: invalid {1}"}
    };

    /**
     * Returns the message key/text pairs.
     *
     * @return Object[][]
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }
}
