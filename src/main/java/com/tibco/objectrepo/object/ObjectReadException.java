/*
 * Error-collection exception that also carries the object being read. It is built from a message
 * or from a cause, and getObject returns the object exactly as passed, possibly null.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;

public class ObjectReadException extends ErrorCollectionException
{
	public ObjectReadException(String message, Object object )
	{
		super(message);
		this.object = object;
	}
	public ObjectReadException(Throwable cause, Object object )
	{
		super(cause);
		this.object = object;
	}
	
	public Object getObject()
	{	
		return object;
	}
	
	private Object object;
}
