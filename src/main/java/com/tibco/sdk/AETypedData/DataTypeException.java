package com.tibco.sdk.AETypedData;

import com.tibco.sdk.MException;

/**
 * This class represents an exception thrown when creating or manipulating a data type.
 */

public class DataTypeException extends MException {

	/**
	 * Creates an instance of this exception.
	 */
	public DataTypeException() {
		super();
	}

	/**
	 * Creates an instance of this exception.
	 * 
	 * @param msgCode
	 *            the message code of this exception.
	 */
	public DataTypeException(String msgCode) {
		// The code is passed on to MException, which holds the message.
		super(msgCode);
	}

	/**
	 * Creates an instance of this exception.
	 * 
	 * @param msgCode
	 *            the message code of this exception.
	 * @param arg
	 *            the data that caused this exception.
	 */

	public DataTypeException(String msgCode, Object arg) {
		// The data types here pass the offending type name as the argument, with the code
		// "AESDKJ-0414".
		super(msgCode, arg);
	}

}
