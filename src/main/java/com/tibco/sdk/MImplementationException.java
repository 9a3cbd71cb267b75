/*
 * Carries an error code and up to two arguments, all passed unchanged to the matching MException
 * constructor.
 */
package com.tibco.sdk;

/**
 * Thrown when an operation implementation cannot be attached to an operation description.
 */
public class MImplementationException extends MException {

	public MImplementationException(String code) {
		super(code);
	}

	public MImplementationException(String code, Object arg1) {
		super(code, arg1);
	}

	public MImplementationException(String code, Object arg1, Object arg2) {
		super(code, arg1, arg2);
	}
}
