package com.tibco.sdk.rpc;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.jms.JmsRpcClientEndpoint;
import com.tibco.sdk.rpc.delivery.RpcReplySource;

/**
 * <p>
 * A subscriber used by the RPC framework. Its consumer is created for the transport of
 * the endpoint and can be bound to an {@link MRpcClient}.
 * For more information about the methods you can use with the receiver, see 
 * {@link com.tibco.sdk.events.MSubscriber}.
 * </p>
 */
public class RpcSubscriber extends MSubscriber {


  /**
   * Constructs a subscriber.
   *
   * @param componentRegistry    			An instance of MComponentRegistry.
   * @param subscriberName    			The name assigned to this subscriber.
   * @param endpointSpec                	Endpoint information for this subscriber.
   * @exception com.tibco.sdk.MException
   */
  public RpcSubscriber(MComponentRegistry componentRegistry, String subscriberName, 
  						MEndpointSpec endpointSpec)
    throws MException
  {
    // The RPC consumer is set up by the createConsumer override called from the super constructor.
    super( componentRegistry, subscriberName, endpointSpec, true );

    // remove() is called right after construction; its effect is inside MSubscriber.
    remove();
  }


  /**
   * Creates the consumer for the transport of the endpoint: Rendezvous or JMS.
   *
   * @param componentRegistry    		An instance of MComponentRegistry.
   * @param endpointSpec                Endpoint information for this subscriber.
   * @param explicitConfirmation        Is confirmation explicit (TRUE) or implicit (FALSE).
   * @exception com.tibco.sdk.MException
   */
  @Override
  protected void createConsumer( MComponentRegistry componentRegistry, 
  								MEndpointSpec endpointSpec, boolean explicitConfirmation )
    throws MException
  {
    MSession session = (MSession) componentRegistry.getComponent( endpointSpec.sessionName );

    // Transport 0 takes the Rendezvous reply source; any other type is handled as JMS.
    if ( endpointSpec.getTransportType() == 0 )
    {
		int messageFormat = ((MRvEndpointSpec) endpointSpec).messageFormat;
		// Only message formats 1, 4 and 2 are accepted; any other throws MInvalidInputException.
		if (messageFormat == 1 || 
			 messageFormat == 4 ||
			 messageFormat == 2)
		{
          m_consumer = new RpcReplySource( this, session, endpointSpec );
          m_messageFormat = messageFormat;
		}
		else
		{
		  throw new MInvalidInputException( "AESDKJ-0409", "MEndpointSpec.messageFormat" );
		}
    }
    else
    {
      m_consumer = new JmsRpcClientEndpoint( this, session, endpointSpec );
      // JMS always uses message format 3.
      m_messageFormat = 3;
    }
  }


  public void bindClient( MRpcClient client )
  {
    // Transport types other than 0 and 1 leave the client unbound.
    if ( m_endpointSpec.getTransportType() == 0 )
    {
      (( RpcReplySource ) m_consumer).setClient( client );
    }
    else if ( m_endpointSpec.getTransportType() == 1 )
    {
      ((JmsRpcClientEndpoint)m_consumer).setRpcClient( client );
    }
  }

}
