/*
 * Carries an application-level exception name with arbitrary data; the message is derived from
 * that data, and tracking info is created on first read unless set beforehand.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTrackingInfo;

/*
 * Carries an application-level exception name and data for an operation.
 */
public class MOperationException extends MException {
	public MOperationException(String operationExceptionName,
			Object operationExceptionData) {
		super();
		this.operationExceptionName = operationExceptionName;
		this.operationExceptionData = operationExceptionData;
	}

	/**
	 * Equivalent to the two-argument constructor; the implementation argument is ignored.
	 */
	public MOperationException(MOperationImpl server, String operationExceptionName,
			Object operationExceptionData) {
		this(operationExceptionName, operationExceptionData);
	}


	public void setTrackingInfo(MTrackingInfo trackingInfo) {
		this.trackingInfo = trackingInfo;
	}

	public MTrackingInfo getTrackingInfo() {
		if (trackingInfo == null) {
			// The first call without a prior setTrackingInfo creates an MTrackingInfo and keeps
			// it, so later calls return that same object.
			trackingInfo = new MTrackingInfo();
		}
		return trackingInfo;
	}


	public String getOperationExceptionName() {
		return operationExceptionName;
	}

	public Object getOperationExceptionData() {
		return operationExceptionData;
	}
	
	@Override
	public String getMessage() {
		// Null data yields a null message; otherwise the data's toString is the message.
		return operationExceptionData == null ? null : operationExceptionData.toString();
	}

	private String operationExceptionName;
	private Object operationExceptionData;
	MTrackingInfo trackingInfo = null;
}
