/*
 * Builds a microagent that comes loaded with the standard Hawk methods of an SDK application:
 * trace role and sink control, queries for components, configuration, host, Rendezvous and status,
 * ledger review, CM listener registration, and stopping the application. Each constructor passes
 * its arguments to the superclass and then registers the methods, so they are in place before the
 * constructor returns. Two performance methods are added only when the application parameters turn
 * on performance monitoring.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.transport.BaseTransport;

/**
 * This is a microagent that implements the standard methods for all
 * SDKJ applications.
 */

public class MHawkStandardAgent extends MHawkMicroAgent
{
  /**
   * Constructor taking a transport session.
   */
  public MHawkStandardAgent
    ( final MApp         app,
      final String       agentName,
      final String       agentDescription,
      final BaseTransport  session )
  {
    super( app, agentName, agentDescription, session );
    // Runs after super() because addStandardMethods reads the application back through getApp().
    addStandardMethods();
  }

  /**
   * Constructor taking a daemon string.
   */
  public MHawkStandardAgent
    ( final MApp         app,
      final String       agentName,
      final String       agentDescription,
      final String       daemon )
  {
    super( app, agentName, agentDescription, daemon );
    addStandardMethods();
  }

  void addStandardMethods()
  {
    // One try block covers every registration. The first MException skips all the methods after
    // it, while the ones already added stay registered. The error is only traced, so construction
    // still succeeds with a partial set of methods.
    try {
      MApp mApp = getApp();

      // Trace roles
      internalAddMethod
        ( new MStdMethodActivateTraceRole( mApp ) );
      internalAddMethod
        ( new MStdMethodDeactivateTraceRole( mApp ) );

      // Get Component(s)
      internalAddMethod
        ( new MStdMethodGetComponents( mApp ) );

      // Get Configuration(s)
      internalAddMethod
        ( new MStdMethodGetConfig( mApp ) );
      internalAddMethod
        ( new MStdMethodGetConfigProperties( mApp ) );

      // Get various information
      internalAddMethod       
        ( new MStdMethodGetAdapterServiceInformation( mApp ) );
      internalAddMethod       
        ( new MStdMethodGetHostInformation( mApp ) );
      internalAddMethod
        ( new MStdMethodGetRvConfig( mApp ) );
      internalAddMethod
        ( new MStdMethodGetRvQueueInfo( mApp ) );
      internalAddMethod
        ( new MStdMethodGetStatus( mApp ) );
      internalAddMethod
        ( new MStdMethodGetTraceSinks( mApp ) );
      internalAddMethod
        ( new MStdMethodGetVersion( mApp ) );
      internalAddMethod
        ( new MStdMethodReviewLedger( mApp ) );

      // Actions
      internalAddMethod
        ( new MStdMethodPreRegisterListener( mApp ) );
      internalAddMethod
        ( new MStdMethodSetTraceSinks( mApp ) );
      internalAddMethod
        ( new MStdMethodUnRegisterListener( mApp ) );
      internalAddMethod
        ( new MStdMethodStopApplicationInstance( mApp ) );

      // Performance metrics
      if ( mApp.getAppParameters().isPerfMonitoring() == true ) {
        // These two methods are built from the component registry rather than from the app.
        internalAddMethod
          ( new MStdMethodGetPerformanceMetrics( mApp.getComponentRegistry() ));
        internalAddMethod
          ( new MStdMethodGetServerLatency( mApp.getComponentRegistry() ));
      }

    } catch ( MException e ) {
      getApp().getTrace().sdkTrace( e.getMessage() );
    }
  }
}
