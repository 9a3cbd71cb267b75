/*
 * Describes one exception of an operation: its name and class description.
 */
package com.tibco.sdk.metadata;

public interface MOperationExceptionDescription
		extends MOperationMemberDescription {

	public abstract String getExceptionName();

	public abstract MClassDescription getExceptionClassDescription();

}
