/*
 * Unchecked exception carrying a numeric status code in a public, mutable field; the message
 * repeats the code.
 */
package com.tibco.security;

/**
 * Unchecked failure of a security call; mErrorCode is one of the Context status codes, for
 * example Context.INVALID_PARAM.
 */
public class SecRTException extends RuntimeException {

    public int mErrorCode;

    public SecRTException(int errorCode) {
        super("security error " + errorCode);
        mErrorCode = errorCode;
    }
}
