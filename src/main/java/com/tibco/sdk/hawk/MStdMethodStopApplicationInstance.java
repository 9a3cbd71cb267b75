package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;

import java.util.Vector;

/**
 * Implementation for the standard Hawk method "stopApplicationInstance"
 * <p>
 * <b>Method Input Parameters:</b><br>
 *   <li> None
 * <p>
 * <b>Method Output Parameters:</b><br>
 *      None
 * <p>
 * <b>Method JLog Error Event Ids:</b> 
 *   <ul>
 *   <li> None
 *   </ul>
 */
class MStdMethodStopApplicationInstance extends MHawkActionMethod
{
  //-------------------------------------------------------------------------
  // Variables
  //-------------------------------------------------------------------------

  MApp  app;

  //-------------------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------------------

  public MStdMethodStopApplicationInstance
    ( final MApp app
    ) throws MException
  {
    // The Hawk method name must equal the Java method name below, because invocation is by name.
    super( "stopApplicationInstance",
           "Stop the application",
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
    // Null means the method takes no parameters.
    return( null );
  }

  //-------------------------------------------------------------------------
  // Method
  //-------------------------------------------------------------------------

  /**
   * Entry point of the Hawk method; invoked by its method name.
   * @see MHawkMethod
   */
  public void stopApplicationInstance()
    throws MException
  {
    // Any exception from app.stop propagates to the Hawk caller.
    app.stop();
  }
}
