package com.tibco.sdk.internal;

import java.util.ListResourceBundle;

/**
 * A resource bundle for the error message generated 
 * by classes of module AESDKJ.
 */
public
class ErrorMessages extends ListResourceBundle
{
    /**
     * Maps INVALID_ARGUMENT to a MessageFormat pattern with {0} as the place and {1} as the thing
     * that was invalid.
     */
    static final Object[][] CONTENTS = new Object[][]{
    {ErrorCodes.INVALID_ARGUMENT,
     "Error in {0}: invalid {1}"}
    };

    public Object[][] getContents(){
        return CONTENTS;
    }
}
