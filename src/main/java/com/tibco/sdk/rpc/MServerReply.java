package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MOperationDescription;

//-----------------------------------------
// MServerReply class
//-----------------------------------------

/**
 * An MServerReply object encapsulates information about replying to an operation request. An MServerReply object is
 * passed to operations by the MOperationImpl.onInvoke() method. Server operations use the MServerReply class
 * to reply to an operation request or return a business exception. The MServerReply class derives from MOperation class 
 * and provides methods to get and set attributes of the reply and to send this reply.
 * 
 * <p>An MServerReply object operates as follows:
 * <ul>
 * <li>Populate the MServerReply object with business attributes. All attributes of a reply are exposed
 * generically, so the set() and get() methods operate on any attributes. In addition, the setReturnValue()
 * and the setException() methods are used to set values of specific reply attributes.
 * 
 * <li>Send the server reply using the reply() method. 
 * </ul> 
 * 
 * @see OperationBase
 */
//--------------------------------------------------------------------------

public class MServerReply extends OperationBase
    implements MOperationConstants
{
	/**
	 * Set by the package-level setter before reply() is called; reply() calls it without a null
	 * check.
	 */
	private ServerReplyHandler	replyHandler;
	/**
	 * Non-null only after setException() was given data; reply() derives the "^hasException^" flag
	 * from it.
	 */
	private Object				exceptionData;


    /**
     * Package-private constructor that works from descriptions already resolved, used when the
     * caller holds them.
     */
    MServerReply(MApp app, MClassDescription clsDescription, MOperationDescription opDescription)
        throws MException
    {
        super(app, clsDescription, opDescription);

        // return value unused; called for its side effect
        m_operationDescription.getResultAndExceptionClassDescription();

        // The operation instance is built from the reply class, not the request class, so set()
        // and get() act on reply attributes.
        m_operationInstance =
                m_app.getClassRegistry().getDataFactory().newInstance(
                    m_operationDescription.getReplyClassName());
    }
	
	
    /**
     * Constructor.
     *
     * @param  app             an instance of MApp
     * @param  operationClass  the operation class name
     * @param  operationName   the name of the operation for which this reply can be sent
     */
    //--------------------------------------------------------------------------

    public MServerReply(MApp app, String operationClass, String operationName)
        throws MException
    {
        super(app, operationClass, operationName);

        // Same as the package constructor: the instance is a new empty object of the operation's
        // reply class.
        m_operationInstance =
                m_app.getClassRegistry().getDataFactory().newInstance(
                    m_operationDescription.getReplyClassName());

    }


    /**
     * Constructor.
     *
     * @param  impl  an instance of an operation class extending MOperationImpl implementation
     */
    //--------------------------------------------------------------------------

    public MServerReply(MOperationImpl impl)
        throws MException
    {
        // Takes the app, class name and operation name from the implementation, so the reply
        // matches the operation it serves.
        this(impl.getApp(), impl.getOperationClassName(), impl.getOperationName());
    }


	void setReplyHandler(ServerReplyHandler replyHandler) throws MException
	{
		this.replyHandler = replyHandler;
	}
	
	
    //--------------------------------------------------------------------------

    public void reply()
        throws MException, MInvalidInputException
    {
        // A reply always carries tracking info; a fresh MTrackingInfo is made when none was set.
        if (m_trackingInfo == null)
            m_trackingInfo = new MTrackingInfo();

        m_operationInstance.setTrackingInfo(m_trackingInfo);

		set( "^hasException^", new Boolean( this.exceptionData != null ) );

		// Sending is delegated; the handler decides whether the reply goes back over the transport
		// or to a local caller.
		replyHandler.handleReply(this);

        // Counted only after the handler returns; if the handler throws, the message is not
        // counted.
        m_app.getComponentRegistry().incrementTotalMessageSent();
    }


   /**
    * Sets the exception name and data.  This method sets the fully qualified name of the
    * metadata class used to encapsulate this business exception.  It also can set the
    * value of the object that defines the exception.
    * @param exceptionName    the fully qualified name of the metadata class used to define the business exception
    * @param data             instance of the metadata object that defines the exception
    * @throws com.tibco.sdk.MException
    */
    //--------------------------------------------------------------------------

    public void setException(String exceptionName, Object data)
        throws MException
    {
        set( "^exceptionName^", exceptionName );

        // A null data argument records the name only, and a later reply() reports "^hasException^"
        // as false.
        if ( data != null )
		{
            set( "^exceptionData^", data );
			this.exceptionData = data;
        }
    }


    //--------------------------------------------------------------------------

    @Override
    public void setReturnValue(Object returnValue)
        throws MException
    {
        set( "^returnValue^", returnValue );
    }
}
