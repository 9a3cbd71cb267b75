package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MOperationDescription;

import java.util.Enumeration;

/**
 * Represents an operation on the given object described by <code>MClassDescription</code>.
 * An operation has a number of input, output, and input/output parameters that are described
 * by an <code>MOperationDescription</code> (which belongs to <code>MClassDescription</code>).
 * <p>
 * The MOperation class defines common methods shared by synchronous/asynchronous operations.
 * An operation is ready to use once the operation instance (for example, <code>MClientRequest</code>)
 * has been constructed.
 * <p>
 * Note that an operation instance can be used for either requesting an operational
 * service or implementing an operational service. Therefore, the subclass
 * <code>MClientRequest</code> among others refers to its usage in the context
 * of a client making calls to a remote service. Likewise, the <code>MServerReply</code>
 * refers to its usage in the context of replying to an incoming service request.
 */
public abstract class MOperation extends MBaseOperation {
	
	/**
	 * Both constructors are package-private, so only classes in this package can extend MOperation
	 * directly.
	 */
	MOperation(MApp theApp,
			String operationClassName,
			String operationName)
			throws MException {
		super(theApp, operationClassName, operationName);
	}
	
	MOperation(MApp theApp,
			MClassDescription classDescription, MOperationDescription operationDescription)
			throws MException {
		super(theApp, classDescription, operationDescription);
	}	
	
	/**
	 * Sets the data value for the attribute associated with this operation's
	 * MClassDescription using the specified parameter name.
	 * <p>
	 * This method throws an exception in case this parameter exists, but cannot
	 * be written.
	 */
	public void set(String paramName, Object data)
			throws MException, MInvalidInputException {
		// Null data is rejected before validation. Use setNullData to clear a value.
		if (data == null) {
			throw new MException("AESDKJ-0409", "data(java.lang.Object)");
		}
		// The base validateParameter accepts every name; subclasses such as MClientRequest narrow
		// it.
		validateParameter(paramName);
		try {
			m_operationInstance.set(paramName, data);
		} catch (MException e) {
			// Any failure from the instance is rethrown as MInvalidInputException, so callers
			// catch one type.
			throw new MInvalidInputException(e);
		}
	}

	/**
	 * Get the data value for the attribute associated with this operation's
	 * MClassDescription using the specified parameter name.
	 * <p>
	 * An exception is thrown in case this parameter exists, but cannot be read.
	 */
	public Object get(String paramName) throws MInvalidInputException {
		// Unlike set, isNullData and setNullData, reading does not call validateParameter.
		try {
			return m_operationInstance.get(paramName);
		} catch (MException e) {
			throw new MInvalidInputException(e);
		}
	}

	public Enumeration get() {
		return new ParameterEnumeration(m_operationInstance.getAttributes(), m_operationDescription, 2, false);
	}	
	
	/**
	 * Returns the closure associated with this operation.
	 * 
	 * @see #setClosure
	 */
	public Object getClosure() {
		try {
			// The closure is stored in the operation instance under a reserved tag, so it travels
			// with the instance. A failure becomes an unchecked MRuntimeException that keeps the
			// message and error code.
			return m_operationInstance.get(OPERATION_USERCLOSURE_TAG);
		} catch (MException e) {
			MRuntimeException ex = new MRuntimeException();
			ex.appendMessage(e.getMessage());
			ex.setErrorCode(e.getErrorCode());
			throw ex;
		}
	}

	/**
	 * Associates a user defined closure with this operation. This value
	 * could be used later to correlate an operation with a specific reply.
	 */
	public void setClosure(Object closure) {
		try {
			// A null closure is passed through to the instance, unlike set(), which rejects null
			// data.
			m_operationInstance.set(OPERATION_USERCLOSURE_TAG, closure);
		} catch (MException e) {
			MRuntimeException ex = new MRuntimeException();
			ex.appendMessage(e.getMessage());
			ex.setErrorCode(e.getErrorCode());
			throw ex;
		}
	}

	/**
	 * Returns the tracking information associated with this operation.
	 * <p>
	 * If no tracking info has been created a new value will be generated and
	 * associated with this operation.
	 */
	public MTrackingInfo getTrackingInfo() {
		// The value is created on first use; the same object is returned afterwards until
		// setTrackingInfo replaces it.
		if (m_trackingInfo == null) {
			m_trackingInfo = new MTrackingInfo();
		}
		return m_trackingInfo;
	}

	/**
	 * Sets the tracking information for this operation.
	 * 
	 * @see #getTrackingInfo
	 */
	public void setTrackingInfo(MTrackingInfo trackingInfo) {
		// Null is accepted, and the next getTrackingInfo call then creates a fresh value.
		m_trackingInfo = trackingInfo;
	}

	/**
	 * Returns a boolean value corresponding to whether the operation instance
	 * data associated with given parameterName is a null value.
	 * <p>
	 * An exception is thrown in case this parameter exists, but cannot be read.
	 * 
	 * @see #setNullData
	 */

	public boolean isNullData(String parameterName) throws MException {
		validateParameter(parameterName);
		return m_operationInstance.isNullData(parameterName);
	}

	/**
	 * Sets the contained data to null for the attribute associated with this
	 * operation's own MOperationDescription and the attribute name.
	 * <p>
	 * An exception is thrown in case this parameter exists, but cannot be written.
	 * 
	 * @see #isNullData
	 */
	public void setNullData(String parameterName) throws MException {
		validateParameter(parameterName);
		m_operationInstance.setNullData(parameterName);
	}

	/**
	 * Returns the keys available for this operation to be enumerated. Keys are
	 * represented as type java.lang.String.
	 */
	public Enumeration getKeys() {
		return new ParameterEnumeration(m_operationInstance.getAttributes(), m_operationDescription, 2, true);
	}
	
	/**
	 * Hook for subclasses. Returning normally accepts the name; rejection is signalled by
	 * throwing.
	 */
	protected boolean validateParameter(String paramName) throws MException {
		return true;
	}

	// Internal methods

	MInstance getOperationInstance() throws MException {
		return m_operationInstance;
	}

	protected MTrackingInfo m_trackingInfo;
	protected MInstance m_operationInstance;
	protected Object m_userClosure;

	String getOperationClassName() {
		return m_operationClassName;
	}	
		
	
	
}
