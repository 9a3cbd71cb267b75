/*
 * Describes an operation: its name, return class description, one-way flag, and named parameters
 * and exceptions. Parameters and exceptions can be looked up, enumerated or added, with their type
 * given as a class description, a GlobalName or a string name. It also exposes class descriptions
 * for the parameters and for the result with exceptions, request and reply class names, and an
 * input parameter count. Per-language implementations are registered with addImplementation and
 * fetched through getOperationImpl.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MImplementationException;
import com.tibco.sdk.rpc.MOperationException;
import com.tibco.sdk.rpc.MOperationImpl;

import java.util.Enumeration;

public interface MOperationDescription extends MMemberDescription {

	public abstract String getOperationName();

	public abstract MClassDescription getReturnClassDescription();

	public abstract boolean isOneway();

	public abstract MOperationParameterDescription getParameter(String name);

	public abstract Enumeration getParameters();

	public abstract MOperationParameterDescription addParameter(
			String parameterName, MClassDescription parameterType,
			Object parameterDefault, int direction) throws MException;

	public abstract MOperationParameterDescription addParameter(
			String parameterName, GlobalName parameterTypeName,
			String parameterDefault, int direction) throws MException;

	public abstract MOperationParameterDescription addParameter(
			String parameterName, String parameterTypeName,
			String parameterDefault, int direction) throws MException;

	public abstract MOperationExceptionDescription getException(String name);

	public abstract Enumeration getExceptions();

	public abstract MOperationExceptionDescription addException(
			String exceptionName, MClassDescription exceptionType)
			throws MException;

	public abstract MOperationExceptionDescription addException(
			String exceptionName, GlobalName exceptionTypeName)
			throws MException;

	public abstract MOperationExceptionDescription addException(
			String exceptionName, String exceptionTypeName) throws MException;

	public abstract MClassDescription getParametersClassDescription();

	public abstract MClassDescription getResultAndExceptionClassDescription();

	/**
	 * Lookup failures surface as MOperationException; registration failures in addImplementation
	 * surface as MImplementationException.
	 */
	public abstract MOperationImpl getOperationImpl(Object obj)
			throws MOperationException;

	public abstract void addImplementation(String langName, MOperationImpl impl)
			throws MImplementationException;

	public abstract String getRequestClassName();

	public abstract String getReplyClassName();

	public abstract int getInputParameterSize();
}
