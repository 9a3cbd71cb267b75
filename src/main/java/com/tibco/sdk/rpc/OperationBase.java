/*
 * Common base for operation requests and replies. It stores the return value under the
 * "^returnValue^" attribute of the operation instance and exposes the parameters as enumerations.
 * Both enumerations filter the instance's attributes through ParameterEnumeration with direction
 * 1, so they yield only parameters that the operation description declares with direction 1 or 2.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MOperationDescription;

import java.util.Enumeration;

//-----------------------------------------
// OperationBase class
//-----------------------------------------

public class OperationBase extends MOperation implements MOperationConstants
{
    protected OperationBase( MApp app,
                             String operationClassName, String operationName )
                    throws MException
    {
        super( app, operationClassName, operationName );
    }

    OperationBase( MApp app,
                   MClassDescription cd, MOperationDescription od )
                    throws MException
    {
        super( app, cd, od );
    }


    //---------------------------------------------------------------------------

    public Object getReturnValue()
            throws MException
    {
        return get( "^returnValue^" );
    }


    //---------------------------------------------------------------------------

    public void setReturnValue(Object returnValue)
            throws MException
    {
        set( "^returnValue^", returnValue );
    }


    //---------------------------------------------------------------------------

    @Override
    MInstance getOperationInstance()
    {
        // Returns the instance itself, so changes made through it alter this operation's state.
        return m_operationInstance;
    }


	//---------------------------------------------------------------------------
	
    @Override
    public Enumeration getKeys()
	{
		// With withKeys true the enumeration yields parameter names as Strings.
		return new ParameterEnumeration( m_operationInstance.getAttributes(),
				                         m_operationDescription, 1, true );
	}


    //---------------------------------------------------------------------------

	@Override
	public Enumeration get()
	{
		// With withKeys false it yields the attribute entries themselves, as Map.Entry objects
		// holding both name and value.
		return new ParameterEnumeration( m_operationInstance.getAttributes(),
				                         m_operationDescription, 1, false  );
	}
	
	//---------------------------------------------------------------------------
}
