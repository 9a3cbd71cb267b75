/*
 * Filters an enumeration of Map.Entry attributes down to the parameters that an operation
 * description declares for a given direction, yielding either names or whole entries.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.metadata.MOperationDescription;
import com.tibco.sdk.metadata.MOperationParameterDescription;

import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;

//-----------------------------------------
// ParameterEnumeration class
//-----------------------------------------

public class ParameterEnumeration implements Enumeration, MOperationConstants
{
	Enumeration							attributes;
    Object								current;
    String[]							keyNames;
	int									direction;
    boolean								withKeys;
	MOperationDescription				operationDescription;

	//---------------------------------------------------------------------------

	ParameterEnumeration(Enumeration attributes, MOperationDescription operationDescription, int direction, boolean withKeys)
	{
		this.attributes = attributes;
		this.direction = direction;
		this.withKeys = withKeys;
		this.operationDescription = operationDescription;
	}


	//---------------------------------------------------------------------------
	
	public boolean hasMoreElements() 
	{
		// Each call consumes attributes until one is accepted and caches it in current. So
		// hasMoreElements must be called once before every nextElement: nextElement does not
		// advance, and a second hasMoreElements call passes over one element.
		boolean match = attributes.hasMoreElements();
		
		if (match)
		{
            current = attributes.nextElement();
            String paramName = (String) ((Map.Entry)current).getKey();
			// A rejected entry is skipped by recursing, one stack frame per rejected attribute.
			if (acceptsParameter(paramName))
			{
                if (withKeys)
				    current = paramName;
			}
			else
				return hasMoreElements();
		}
		else
		{
            current = null;
			match = false;
		}
		
		return match;
	}
	
	
	//---------------------------------------------------------------------------
	
	public Object nextElement() 
	{
		if (current == null)
			throw new NoSuchElementException();

		return current;
	}
	
	
	//---------------------------------------------------------------------------
	
	protected boolean acceptsParameter(String paramName)
	{
		MOperationParameterDescription param = operationDescription.getParameter(paramName);
		
		if (param == null)
			return false;
		
		int paramDirection = param.getDirection();
		
		// Direction 2 acts as a wildcard on either side. With direction 1, parameters of direction
		// 1 or 2 pass; with direction 2, every declared parameter passes. Names absent from the
		// description are rejected.
		return paramDirection == direction ||
				paramDirection == 2 || direction == 2;
	}
}
