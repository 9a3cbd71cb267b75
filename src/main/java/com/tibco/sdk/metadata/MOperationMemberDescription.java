/*
 * Base for descriptions owned by an operation, able to report that operation.
 */
package com.tibco.sdk.metadata;

public interface MOperationMemberDescription extends MMetaDescription {

	public abstract MOperationDescription getDeclaringOperationDescription();

}
