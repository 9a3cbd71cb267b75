package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.rpc.MRpcClient;

import java.util.Vector;

/**
 * Implementation for the standard Hawk method "unRegisterListener"
 * <p>
 * <b>Method Input Parameters:</b><br><ul>
 *   <li> Session Name (String)
 *   <li> Publisher Name (String)
 *   <li> Listener CM Name (String)
 * </ul>
 * <p>
 * <b>Method Output Parameters:</b><br>
 *   <li> None
 * <p>
 * <b>Method JLog Error Event Ids:</b><br>
 *   <ul>
 *   <li> AESDKJ-0418
 *   <li> AESDKJ-0426
 *   </ul>
 */
class MStdMethodUnRegisterListener extends MHawkActionMethod
{
  //-------------------------------------------------------------------------
  // Variables
  //-------------------------------------------------------------------------

  MApp  app;

  //-------------------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------------------

  public MStdMethodUnRegisterListener
    ( final MApp app
    ) throws MException
  {
    super( "unRegisterListener",
           "Unregister an RVCM listener",
           getInputParms()
         );
    this.app = app;
    setMonitoredObject( this );
  }

  //-------------------------------------------------------------------------
  // Implementation
  //-------------------------------------------------------------------------

  static Vector getInputParms()
    throws MException
  {
    Vector parms = new Vector( 3 );

    parms.addElement( new MHawkStringParameter
        ( "Session Name",
          "Name of session that anticipates the listener",
          null
        )
      );

    parms.addElement( new MHawkStringParameter
        ( "Publisher Name",
          "Name of component for which to unregister the listener",
          null
        )
      );

    parms.addElement( new MHawkStringParameter
        ( "Listener CM Name",
          "Name of CM listener",
          null
        )
      );

    return( parms );
  }

  //-------------------------------------------------------------------------
  // Methods
  //-------------------------------------------------------------------------

  /**
   * Entry point of the Hawk method; invoked by its method name.
   * @see MHawkMethod
   */
  public void unRegisterListener
    ( final String          sessionName,
      final String          publisherName,
      final String          listenerName
    ) throws MException
  {
    // Get a reference to the publisher or the RPC client
    // from which we want to unregister the listener
    MComponent component = app.getComponentRegistry().getComponent( publisherName );

    // Test for the right class type
    MPublisher publisher = null;
    // Both references stay null when the component is missing or of another type, which leads to
    // the not-found error below.
    MRpcClient rpcClient = null;
    if ( component instanceof MPublisher ) {
      publisher = (MPublisher) component;
      // Protocol 2 is the only one accepted; any other value is rejected with AESDKJ-0426.
      if ( publisher.getProtocol() == 2 ) {
        publisher.unRegisterListener( listenerName );
      } else {
        throw new MHawkException
              ( "AESDKJ-0426", publisherName, "CM publisher" );
      }
    } else if ( component instanceof MRpcClient ) {
      rpcClient = (MRpcClient) component;
      // For an RPC client the protocol is read from its session rather than from the client.
      if ( rpcClient.getSession().getProtocol() == 2 ) {
        rpcClient.unRegisterListener( listenerName );
      } else {
        throw new MHawkException
              ( "AESDKJ-0426", publisherName, "CM Client" );
      }
    }
    // Reached with both null only when no branch matched, including when the registry returned
    // null.
    if ( publisher == null && rpcClient == null ) {
      throw new MHawkException
              ( "AESDKJ-0418",
                publisherName+"(MPublisher)",
                "MStdMethodUnRegisterListener"
              );
    }
  }
}
