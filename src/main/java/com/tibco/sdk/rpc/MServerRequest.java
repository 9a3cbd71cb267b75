package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.metadata.MInstance;

//-----------------------------------------
// MServerRequest class
//-----------------------------------------

/**
 * The MServerRequest class encapsulates information about an operation request. An MServerRequest
 * object is passed as the requestContext parameter to the MOperationImpl.onInvoke() method.
 * Server operations use the MServerRequest object to access the attributes of an operation
 * request. The MServerRequest class derives from MOperation class; setting attributes has no effect,
 * and the request can be confirmed.
 */
//-------------------------------------------------------------

public class MServerRequest extends MOperation
{
    /**
     * Kept so confirm() can acknowledge the incoming message; null for requests built from a local
     * MClientRequest.
     */
    MEvent		event;


    /**
     * Used for in-process calls: shares the client's operation instance and tracking info instead
     * of copying them.
     */
    MServerRequest( MClientRequest request )
        throws MException
    {
        super( request.m_app, request.m_classDescription, request.m_operationDescription );

        m_operationClassName = request.m_operationClassName;
        m_operationName = request.m_operationName;
        m_operationInstance = request.m_operationInstance;
        m_trackingInfo = request.m_trackingInfo;
    }
    

    /**
     * Constructs a server request object.
     *
     * @param app					An instance of MApp (an application controller).
     * @param operationClassName	The fully qualified name of the class containing the operation.
     * @param operationName			The name of the operation.
     */
    //-------------------------------------------------------------

    MServerRequest( MApp app, String operationClassName, String operationName, MInstance operationInstance, MEvent event )
        throws MException
    {
        // The operation instance arrives already unmarshalled from the message, so none is created
        // here.
        super( app, operationClassName, operationName );

        this.event = event;
		
		// return value unused; called for its side effect
		m_operationDescription.getParametersClassDescription();

        this.m_operationInstance = operationInstance;
    }


    //---------------------------------------------------------------------------

    @Override
    public void set( String parameterName, Object value )
        throws MException, MInvalidInputException
    {
    }


    //---------------------------------------------------------------------------

    public void confirm()
        throws MException
    {
        // Requests built from an MClientRequest have no event, so confirm() does nothing for them.
        if ( event != null )
        {
            // Assumes every non-null event given to this request is an MDataEvent; any other type
            // throws ClassCastException.
            MDataEvent dataEvent = (MDataEvent) event;

            if (dataEvent != null)
                dataEvent.confirm();
        }
    }


    //---------------------------------------------------------------------------

    @Override
    MInstance getOperationInstance()
        throws MException
    {
        return m_operationInstance;
    }

}
