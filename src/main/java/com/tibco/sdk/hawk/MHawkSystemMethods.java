package com.tibco.sdk.hawk;

import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;

/**
 * This class implements the microagent standard methods.
 */

class MHawkSystemMethods implements MHawkSystemMethodNames {
  MHawkMicroAgent agent;

  public MHawkSystemMethods
    ( final MHawkMicroAgent agent
 
    )
  {
    this.agent = agent;
  }

  //---------------------------------------------------------------------------
  // Standard methods
  //-------------------------------------------------------------------------

  /**
   * This is not an public method, it is used internally
   * by microagent to describe its public methods
   */

  public TibrvMsg _describeMethods()
  {
    // If an add fails, the partly filled message is still returned, possibly without an ERROR
    // field.
    TibrvMsg response = new TibrvMsg();
    try {
      for ( Enumeration e = agent.getMethods() ; e.hasMoreElements() ; ) {
        MHawkMethod method = (MHawkMethod)e.nextElement();
        // Each method description includes the agent's method timeout.
        response.add("RETURNS", method.selfDescribe(agent.getHawkMethodTimeout()));
      }
      response.add("ERROR", false);
    } catch ( TibrvException e ) {
      MTrace.getDefaultTrace().stackTrace( e );
      MTrace.getDefaultTrace().sdkTrace("TibrvException caught when describing methods in MHawkMicroAgent: "+e.getMessage() );  
    }
    return( response );
  }


  /**
   * This is not an public method, it is used internally
   * by microagent to answer a heartbeat request with an
   * empty message.
   */

  public TibrvMsg _heartbeat()
  {
    return( new TibrvMsg() );
  }


  /**
   * This is not an public method, it is used internally
   * by microagent to start a repeating method; it always
   * answers with an error.
   */

  public TibrvMsg  _startRepeatingMethod
    ( TibrvMsg args
    ) 
  {
    TibrvMsg response = new TibrvMsg();
    try {
      // Repeating methods are not supported, so this always answers with an error.
      response.add("ERROR", true);
      response.add("ERROR_MSG", "TBI when integrated with Hawk version later than 2.1.1");
    }  catch  (TibrvException e) {
      MTrace.getDefaultTrace().stackTrace( e );
      MTrace.getDefaultTrace().sdkTrace("TibrvException caught when starting repeating method in MHawkMicroAgent: "+e.getMessage() );  
    }

    return( response );
  }


  /**
   * This is not an public method, it is used internally
   * by microagent to stop a repeating method; it always
   * answers with an error.
   */

  public TibrvMsg  _stopRepeatingMethod
    ( TibrvMsg args
    ) 
  {
    // Unlike _startRepeatingMethod, this returns null on failure, and the dispatcher turns null
    // into a success reply.
    TibrvMsg response = null;
    try {
      response = new TibrvMsg();
      response.add("ERROR", true);
      response.add("ERROR_MSG", "TBI when integrated with Hawk version later than 2.1.1");
    }  catch  (TibrvException e) {
      MTrace.getDefaultTrace().stackTrace( e );
      MTrace.getDefaultTrace().sdkTrace("TibrvException caught when stoping repeating method in MHawkMicroAgent: "+e.getMessage() );  
      return( null );
    }
    return( response );
  }


  /**
   * This is not an public method, it is used internally
   * by microagent to invoke the method named in the
   * "METHOD" field of the arguments.
   */

  public TibrvMsg  _startAsyncMethod
    ( TibrvMsg args
    ) 
  {
    try {
      // The call fails with ClassCastException or NullPointerException if METHOD, NAME or
      // ARGUMENTS is missing or has the wrong type.
      TibrvMsg method = (TibrvMsg) args.get("METHOD");
      String name = (String) method.get("NAME");
      TibrvMsg theArguments = (TibrvMsg) method.get("ARGUMENTS");
      // A null result makes the dispatcher send ERROR=false.
      return (agent.invokeCustomMethod( name, theArguments ));
    }  catch  (TibrvException e) {
      MTrace.getDefaultTrace().stackTrace( e );
    }
    return( null );
  }
}
