package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;

/**
 * Keeps an arbitrary object alongside the error. getObject returns it as given, and it may be
 * null.
 */
public class ObjectReadException extends ErrorCollectionException
{
	public ObjectReadException(String str, Object obj )
	{
		super(str);
		this.object = obj;
	}
	public ObjectReadException(Throwable cause, Object obj )
	{
		super(cause);
		this.object = obj;
	}
	
	public Object getObject()
	{	
		return object;
	}
	
	private Object object;
}
