/*
 * Metadata description of a member that can report the class description declaring it.
 */
package com.tibco.sdk.metadata;

public interface MMemberDescription extends MMetaDescription {

	public abstract MClassDescription getDeclaringClassDescription();

}
