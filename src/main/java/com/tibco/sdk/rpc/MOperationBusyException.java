package com.tibco.sdk.rpc;

import com.tibco.sdk.MException;

/*
 * Thrown when an invoke/asyncInvoke is done on an operation that 
 * is busy.
 */
public class MOperationBusyException extends MException {
	/**
	 * This form carries no message text.
	 */
	public MOperationBusyException() {
	}

	public MOperationBusyException(java.lang.String message) {
		super(message);
	}
}
