package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.amx.AmxPublisher;
import com.tibco.sdk.amx.RpcEndpointSpec;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvPublisher;
import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.jms.JmsPublisher;
import com.tibco.sdk.jms.MJmsEndpointSpec;
import com.tibco.sdk.metadata.MData;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Message;

/**
   Class for making an outgoing publication on a given subject or
	message format.
*/
public class MPublisher extends MEventSource
{
	// Instance Variables
	
	private MApp                m_app;
	/**
	 * Chosen by the constructor: RvPublisher, AmxPublisher or JmsPublisher. Methods that cast
	 * it to RvPublisher first check getTransportType() == 0.
	 */
	private MessageHandlerBase  transport;

	private MSession			m_session;

	/**
	 * Created lazily by addClassName; null means no names added.
	 */
	private Vector				m_classNames;

	/** User visible message's delivery format. */
	private	int					m_deliveryFormat = 2;

	/**
	 * On any failure the half-built component is removed from the registry before the exception is
	 * rethrown, so no partial publisher stays registered.
	 */
	public MPublisher( MComponentRegistry	registry, String endpointName, MEndpointSpec spec )
		throws MException
	{
		super( registry, endpointName );

		try
		{
			initFromSpec( registry, endpointName, spec );
		}

		catch( MException mexc )
		{
			remove();

			throw mexc;
		}

		catch( RuntimeException rexc )
		{
			remove();

			throw rexc;
		}
	}
	
	/**//**
      Constructs a new publisher for a rendezvous message format
      on a given endpoint.  The actual endpoint meaning depends on
      the function of the MDeliveryMode.

      @param app the application in which to associate the publisher.

      @param name the name of the publisher; this name must be
      unique.

      @param deliveryMode the delivery mode of the publisher.

      @param endpoint the name of the endpoint.

	  @param useGuid if true, the RV message will need a global
	                 unique ID

      @exception MException is thrown if the publisher cannot be
      created because of invalid input parameters, scarcity of resources, or
      other error occured at the Rendezvous layer.

      @see MPublisher#sendWithReply
     **/
	public MPublisher(MApp app,
				String name,
				String sessionName,
				int deliveryMode,
				String messageFormat,
				boolean useGuid)
		throws MException
	{
		// A null app passes a null registry here; initFromApp then rejects the null app.
		super( app == null ? null : app.getComponentRegistry(), name );

		try
		{
			initFromApp( app, name, sessionName, messageFormat, deliveryMode, 0, -1 );
		}
		catch( MException mexc )
		{
			remove();

			throw mexc;
		}
		catch( RuntimeException rexc )
		{
			remove();

			throw rexc;
		}

		// Runs after init succeeds; it throws MRuntimeException unless the transport type is 0,
		// which initFromApp always gives through RvPublisher.
		assignMsgGUID( useGuid );
	}


	/**
	  Constructs a new publisher on the given RV session.
     **/
	public MPublisher(MApp app,
				String name,
				MRvSession session,
				int deliveryMode,
				String messageFormat,
				boolean useGuid)
		throws MException
	{
		super( app == null ? null : app.getComponentRegistry(), name );

		try
		{
			initFromApp( app, name, session, messageFormat, deliveryMode, 0, -1 );
		}

		catch( MException mexc )
		{
			remove();

			throw mexc;
		}

		catch( RuntimeException rexc )
		{
			remove();

			throw rexc;
		}

		assignMsgGUID( useGuid );
	}

	/**//**
      Publishes data with a given hint.

      @param data the data object to be sent.

      @exception MException if the message cannot be sent.
     **/
	public void send(MTree data)
		throws MException
	{
		transport.publishTree(data);
	}

	/**//**
      Publishes data with the publisher's message format ID;
		will result in an exception if compatible classes
		can't be found.

      @param data the data object to be sent.

      @exception MException if the message cannot be sent.
     **/
	public void send(MData data)
		throws MException
	{
		// Serializes with the current delivery format, which validateMessage can switch between 1
		// and 2.
		send(data.serialize(m_deliveryFormat));
	}

	/**//**
      Publishes a JMS message.

      @param message the message to be sent.

      @exception MException if the message cannot be sent.
     **/
	public void send(Message message)
		throws MException
	{
		transport.publishMessage(message);
	}

	/**//**
	 * Sends a message for which a reply is expected, with no
	 * timeout on the reply subscriber.
	 */
	public MSubscriber sendWithReply(MTree data,
								MEventListener listener)
		throws MException
	{
		return sendWithReply(data, listener, -1);
	}

	/**//**
	  Functionally equivalent to the MTree method.
	 **/
	public MSubscriber sendWithReply(MData data,
								MEventListener listener)
		throws MException
	{
		return sendWithReply(data.serialize(m_deliveryFormat), listener);
	}

	/**//**
	 * Sends a message for which a reply is expected.
	 * The returned subscriber receives the reply; if a listener
	 * is given, it is attached and the subscriber is activated.
	 */
	public MSubscriber sendWithReply (MTree data,
						MEventListener listener,
						int timeOut)
	throws MException
	{
		// The reply subscriber is built before the send so it is listening when the reply arrives.
		MSubscriber subscriber = createReplySubscriber(listener, timeOut);

		subscriber.setTPEndpointName( getName() );

		transport.deliverTree(data, subscriber);

		return subscriber;
	}

	/**//**
 	  Functionally equivalent to the MTree method
	 **/
	public MSubscriber sendWithReply (MData data,
						MEventListener listener,
						int timeOut)
	throws MException
	{
		return sendWithReply(data.serialize(m_deliveryFormat), listener, timeOut);
	}

	/**//**
	 * Sends a message for which a reply is expected.
	 * This is a synchronous call, so the sender blocks until
	 * an answer is received or until the given timeout expires.
	 * 
	 * @param msg is the message to be sent.

	 * @param timeOut the length of time in milliseconds to wait for
	 * the response. To block indefinitely, use -1.
	 *
	 * @return the reply to your message.
	 */
	public Message sendWithSyncReply( Message msg, long timeOut )
		throws MException
	{
		// -1 means wait indefinitely; any smaller value is rejected, while 0 and positive values
		// pass through.
		if( timeOut < -1 )
			throw new MInvalidInputException( "AESDKJ-0425", timeOut + "(timeout)" );

		return transport.receiveMessage( msg, timeOut );
	}

	/**//**
	 * Functionally equivalent to the Message method.
	 */
	public MTree sendWithSyncReply( MTree data, long timeOut )
		throws MException
	{
		if( timeOut < -1 )
			throw new MInvalidInputException( "AESDKJ-0425", timeOut + "(timeout)" );

		return transport.receiveTree( data, timeOut );
	}

	public MTree sendWithSyncReply( MData data, long timeOut )
		throws MException
	{
		return sendWithSyncReply(data.serialize(m_deliveryFormat), timeOut);
	}

	
	/**
	 * Functionally equivalent to the Message method,
	 * with no upper limit on the length of time for response.
	 */
	public MTree sendWithSyncReply( MTree data )
		throws MException
	{
		return sendWithSyncReply( data, -1 );
	}


   /**
    * Retrieves all the MData class names added to the publisher.
	*
	* @return an enumeration of supported Data class names in
	*         the publisher.
	*
	* @see MPublisher#addClassName(String)
	* @see MPublisher#send(MData)
	*/
	public Enumeration getClassNames()
	{
		// Returns an empty enumeration, never null, when no class names were added.
		if (m_classNames == null)
			return EmptyEnumeration.getInstance();
		else
			return m_classNames.elements();
	}

	/**
	 * Returns the delivery mode of this publisher.
	 *
	 * @return the delivery mode.
	 */
	public int getDeliveryMode()
	{
		// Returns the transport's message format, the same value as getProtocol.
		return transport.getMessageFormat();
	}

	/**
	 * Returns the current subject name that the publisher is
	 * publishing to.
	 *
	 * @return the name of the current subject that the publisher
	 *         is associated with.
	 */
	public String getDestinationName()
	{
		return transport.getSubjectName();
	}

	/**
	 * Changes the subject name that the publisher is to publish to.
	 *
	 * @param subject the new subject name.
	 *
	 * @exception MException
	 */
	public void setDestinationName(String subject) throws MException
	{
		transport.setSubjectName(subject);
	}

    /**
	 * Returns the session associated with this publisher.
	 *
	 * @return the session.
	 */
	public MSession getSession()
	{
		return m_session;
	}

	/**
	 * Return the reply subject string that the receiving subscriber listens for
	 *
	 * @return the reply subject string.
	 */
	public String getReplyDestinationName()
	{
		return transport.getEndpointName();
	}

	/**
	 * Set the reply subject string that the receiving subscriber listens for
	 */
	public void setReplyDestinationName(String name)
	{
		transport.setEndpointName(name);
	}

	/**
	 * Sets the JMS correlation id of outgoing messages.
	 */
	public void setJmsCorrelationId(String name)
	{
		transport.setCorrelationId(name);
	}

	/**
	 * Disables the JMS message id of outgoing messages.
	 */
	public void disableJmsMessageId(boolean flag)
	{
		transport.setDisableMessageId(flag);
	}
	
    /**
	 * Sets JMS_Priority property
	 */
	public void setJmsPriority(int priority)
	{
		transport.setPriority (priority);
	}

    /**
     * Retrieves the message format used by this publisher.
     */
    public int getMessageFormat()
    {
      return m_deliveryFormat;
    }

	/**
	 * Retrieves the sequence number of last message sent using
	 * the publisher. This method is valid only for the publisher
	 * created with the IN_ORDER delivery mode.
	 *
	 * @return the last sequence number used.
	 */
	public long getSequenceNumber() throws MException
	{
		// Only transport type 0, the RV publisher, keeps sequence numbers; the others raise an
		// error naming JMS.
		if (transport.getTransportType() != 0) throw new MException ("AESDKJ-0502", "getSequenceNumber()", "JMS");

		return ((RvPublisher) transport).getLastSequence();
	}


	/**
	 * This method makes it possible to register a listener (recipient)
	 * with a mofied TIB/Rendezvous daemon.  Registers the name of the
	 * new listener with all daemons subsequently contacted to establish
	 * new connections.
	 *
	 * Note: This can only be called when an IN_ORDER or AT_MOST_ONCE
	 * publisher is used.
	 */
	public void preRegisterListener (String listener) throws MException
	{
		if (transport.getTransportType() != 0) throw new MException ("AESDKJ-0502", "preRegisterListener(String)", "JMS");

		((RvPublisher) transport).addListener (listener);
	}

	/**
	 * This method makes it possible to unregister a listener (recipient)
	 * with a mofied TIB/Rendezvous daemon.
	 *
	 * Note: This can only be called when an IN_ORDER or AT_MOST_ONCE
	 * publisher is used.
	 */
	public void unRegisterListener (String listener) throws MException
	{
		transport.unregisterListener(listener);
	}

	public void assignMsgGUID (boolean yes)
	{
		if (transport.getTransportType() != 0) throw new MRuntimeException ("AESDKJ-0502", "assignMsgGUID()", "JMS");

		((RvPublisher) transport).setBlocking (yes);
	}

	public boolean getAssignMsgGUID ()
	{
		// Non-RV transports report false instead of throwing, unlike assignMsgGUID.
		if (transport.getTransportType() != 0) return false;

		return ((RvPublisher) transport).isBlocking();
	}

	public void setSubjectName (String name) throws MException
	{
		transport.setSubjectName(name);
	}

	public String getSubjectName ()
	{
		return transport.getSubjectName();
	}

	public void setReplySubject(String name)
	{
		transport.setEndpointName(name);
	}

	public String getReplySubject ()
	{
		return transport.getEndpointName();
	}

	public int getProtocol()
	{
		return transport.getMessageFormat();
	}

	public void validateMessage (boolean on)
	{
		// Only formats 1 and 2 toggle: on gives 2, off gives 1. Formats 3, 4 and 5 are left
		// unchanged.
		if (m_deliveryFormat == 2 || m_deliveryFormat == 1)
		{
			transport.setValidating(on);
			m_deliveryFormat = on ? 2 : 1;
		}
	}

	public MRvSession getMRvSession()
	{
		if (transport.getTransportType() != 0) return null;

		return (MRvSession) m_session;
	}

	/**
	 * Constructs a JMS publisher.
	 */
	public MPublisher(MComponentRegistry registry,
							String name,
							MJmsEndpointSpec	spec,
							Object				jmsSession)
		throws MException
	{
		super( registry, name );

		// Unlike initFromSpec, this constructor does no null checks and no cleanup on failure, and
		// the session may be null if the name is not registered.
		m_session = (MSession) registry.getComponent(spec.sessionName);
		transport = new JmsPublisher(registry, name, m_session, spec, jmsSession);
		m_deliveryFormat = 3;
	}


	public void sendWithReply(MTree data, MSubscriber subscriber)
		throws MException
	{
		transport.deliverTree(data, subscriber);
	}


	/**//**
	  Adds the fully qualified class name of a MData class that can
	  be publicly sent by the publisher.

      @param className the class name of a MData class implementation.
	 **/
	public void addClassName(String className)
	{
		if (m_classNames == null)
			m_classNames = new Vector(1);

		m_classNames.add(className);
	}


	/**//**
      Ask the publisher how many messages it's sent out so far.

      @return the total number of messages published by the
      publisher
     **/
	public long getNumMessagesPublished()
	{
		return transport.getMessageCount();
	}

	/**
	 * Sets the time limit value for the publisher's Cm session
	 */
	public void setCmTimeLimit(int cmTimeLimit) throws MException
	{
		if (transport.getTransportType() == 0)
			((RvPublisher) transport).setTimeout((long) cmTimeLimit);
	}

	/**
	 * Inits the publisher from an app with either an MSession object
	 * or the name of an MSession.
    */
	private void initFromApp(MApp app,
					String name,
					Object session,
					String subject,
					int deliveryMode,
					int priority,
					long timeout)
		throws MException
	{
		// The name must be non-null and not just whitespace.
		if(app == null) throw new MInvalidInputException("AESDKJ-0409", "MApp");
		if(name == null || name.trim().length()==0) throw new MInvalidInputException("AESDKJ-0409", "MPublisher name");

		if (session instanceof String)
			m_session = (MSession)app.getComponentRegistry().getComponent((String)session);
		else
			m_session = (MSession) session;
		
		// Fails when a session name is not found in the registry or a null session is passed.
		if (m_session == null) throw new MInvalidInputException("AESDKJ-0409", "MSession");
		
		// Always builds an RV spec with message format 2, so publishers made from an app start
		// with validating format 2.
		MRvEndpointSpec spec = new MRvEndpointSpec();
		
		spec.deliveryMode = deliveryMode;
		spec.timeout = timeout;
		// The priority argument is stored as transactionLevel.
		spec.transactionLevel = priority;
		spec.destinationName = subject;
		spec.sessionName = m_session.getName();
		spec.messageFormat = 2;
		
		transport = new RvPublisher(app.getComponentRegistry(), name, m_session, spec);

		m_app = app;
		// initFromApp activates the publisher; initFromSpec does not.
		activate();
	}


	/**
	 * Inits the publisher from a component registry and an endpoint
	 * spec, choosing the transport by the spec's mode.
    */
	private void initFromSpec(MComponentRegistry	registry,
							  String				endpointName,
							  MEndpointSpec		spec)
		throws MException
	{
		if (registry == null) throw new MInvalidInputException("AESDKJ-0409", "MComponentregistry");
		if (endpointName == null || endpointName.trim().length()==0) throw new MInvalidInputException("AESDKJ-0409", "MPublisher name");

		// Looked up by name without a null check; the transport receives whatever the registry
		// returns.
		m_session = (MSession) registry.getComponent(spec.sessionName);

		// Mode 0 selects RV, 10 selects AMX, and any other mode is treated as JMS, where a spec of
		// another type fails the cast.
		if (spec.getMode() == 0)
		{
			int dataFormat = ((MRvEndpointSpec) spec).messageFormat;
			
			// RV accepts only message formats 1, 2 and 4.
			if (dataFormat != 1 && dataFormat != 4 && dataFormat != 2)
				throw new MInvalidInputException("AESDKJ-0409", "MEndpointSpec.messageFormat");

			// The transport gets a clone, so later changes to the caller's spec do not affect this
			// publisher.
			transport = new RvPublisher(registry, endpointName, m_session, (MEndpointSpec) spec.clone());

			m_deliveryFormat = dataFormat;
		}
		else if (spec.getMode() == 10)
		{
			transport = new AmxPublisher(registry, endpointName, m_session, (RpcEndpointSpec) spec.clone());
			m_deliveryFormat = 5;
		}
		else
		{
			transport = new JmsPublisher(registry, endpointName, m_session, (MJmsEndpointSpec) spec.clone(), null);
			m_deliveryFormat = 3;
		}
	}


	private MSubscriber createReplySubscriber(MEventListener listener,
											  int timeout) throws MException
	{
		// Cloned so that the reply settings below do not alter the publisher's own spec.
		MEndpointSpec spec = (MEndpointSpec) transport.getEndpointSpec().clone();
		
		// Delivery mode 5 is mapped to 1 for the reply subscriber.
		if(spec.deliveryMode == 5)
			spec.deliveryMode = 1;

		MSubscriber subscriber = null;

		String endpoint = getReplyDestinationName();
		// A random prefix keeps reply subscriber names distinct across calls, for example
		// "<id>^pub1^".
		String name = SdkUtil.nextRandomId() + "^" + getName() + "^";

		// Without a reply destination the subscriber gets a null destination and delivery mode 1.
		if (endpoint != null && endpoint.trim().length() != 0)
			spec.destinationName = endpoint;
		else
		{
			spec.destinationName = null;

			spec.deliveryMode = 1;
		}

		spec.timeout		 = timeout;

		subscriber = new MSubscriber(getRegistry(), name, spec, true);

		// Taken out of the component registry right after creation, so reply subscribers do not
		// stay registered.
		subscriber.remove();
	
		// Only activated when a listener is given; otherwise the caller must attach a listener and
		// activate it.
		if (listener != null)
		{
			subscriber.addListener(listener);
			
			subscriber.activate();
		}

		return subscriber;
	}

    public void addTPluginName(String sourceName) 
	{
        transport.addTransformation(sourceName);
    }

	/**
	 * Returns the endpoint-spec used
	 * @return MEndpointSpec
	 */
	public MEndpointSpec getEndpointSpec()
	{
		return transport.getEndpointSpec();
	}


}
