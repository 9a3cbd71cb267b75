package com.tibco.sdk.internal;

/**
 * Provides constants that are valid error codes in 
 * the AESDKJ bundle.
 */
public
class ErrorCodes
{
    /**
     * Key into ErrorMessages; its text takes two arguments, a place and a thing.
     */
    public final static String INVALID_ARGUMENT = "Error1";

}
