package com.tibco.sdk.metadata;

/**
 * Key of a member name plus an index. equals compares names by reference, not by content, and
 * hashCode is consistent with equals.
 */
final class MemberKey
{
	String name;
	int index;

	protected MemberKey( String name, int index )
	{
		this.name = name;
		this.index = index;
	}

	public boolean equals( Object obj )
	{
		if ( obj instanceof MemberKey )
		{
			return this.name == ((MemberKey)obj).name && this.index == ((MemberKey)obj).index;
		}
		return false;
	}

	public int hashCode()
	{
		return 31 * ( name == null ? 0 : name.hashCode() ) + index;
	}
}
