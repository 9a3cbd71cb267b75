/*
 * Describes one operation parameter: its name, class description, default value and an int
 * direction, with constants 0, 1 and 2 for in, out and in-out.
 */
package com.tibco.sdk.metadata;

public interface MOperationParameterDescription
		extends MOperationMemberDescription {
	public static final int DIRECTION_IN = 0;
	public static final int DIRECTION_OUT = 1;
	public static final int DIRECTION_INOUT = 2;

	public abstract String getParameterName();

	public abstract MClassDescription getParameterClassDescription();

	public abstract Object getDefaultValue();

	public abstract int getDirection();

}
