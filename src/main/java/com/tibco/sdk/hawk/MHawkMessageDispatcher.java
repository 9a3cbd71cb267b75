package com.tibco.sdk.hawk;

import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

/**
 * Whenever a request to a microagent method is detected, this
 * callback handler is called to process the message.
 *
 */

class MHawkMessageDispatcher implements TibrvMsgCallback,
                                        MHawkSystemMethodNames
{
  MHawkMicroAgent agent;

  /**
   * Constructor for the callback.
   *
   * @param context the microagent instance
   */
  public MHawkMessageDispatcher
    ( final MHawkMicroAgent context
    )
  {
    this.agent = context;
  }

  /**
   * Method that is called whenever a message is sent
   * to an inbox of this agent.
   *
   * @param listener Tibrv listener instance
   * @param request message coming on the wire
   */
  public void onMsg
    ( TibrvListener  listener,
      TibrvMsg request
    )
  {
    try {
      // A request without NAME causes a NullPointerException in the equals calls below; it is not
      // caught here.
      String name = (String) request.get("NAME");
      TibrvMsg args = null;
      TibrvMsg response = null;

      // Dispatch on the method name field
      if ( name.equals(DESCRIBE_METHODS_NAME) ) {
          response = agent.javaSystemMethods._describeMethods();
      } else if ( name.equals(HEARTBEAT_NAME) ) {
          response = agent.javaSystemMethods._heartbeat();
      } else if ( name.equals(START_REPEATING_NAME) ) {
          args = (TibrvMsg) request.get("ARGUMENTS");
          response = agent.javaSystemMethods._startRepeatingMethod( args );
      } else if ( name.equals(STOP_REPEATING_NAME) ) {
          args = (TibrvMsg) request.get("ARGUMENTS");
          response = agent.javaSystemMethods._stopRepeatingMethod( args );
      } else if ( name.equals(START_ASYNC_NAME) ) {
          args = (TibrvMsg) request.get("ARGUMENTS");
          response = agent.javaSystemMethods._startAsyncMethod( args );
      } else {
          // Otherwise dispatch to a user-defined method
          args = (TibrvMsg) request.get("ARGUMENTS");
          response = agent.invokeCustomMethod( name, args );
      }

      // Null from any handler means success, so an empty reply carrying ERROR=false is built.
      if ( response == null ) {
          // No error
          response = new TibrvMsg();
          response.add("ERROR", false);
      }

      // The reply goes to the requester's reply subject, and CONTEXT is echoed so the requester
      // can match the reply.
      response.setSendSubject(request.getReplySubject());
      // Set the same context as we received in the request
      response.add("CONTEXT", (Integer) request.get("CONTEXT"));

      try {
        // Send failures are only traced; the requester receives no reply.
        agent.getSession().getTransport().send(response);
      } catch ( Exception e ) {
        agent.getApp().getTrace().sdkTrace( e.getMessage() );
      }
    } catch ( TibrvException e ) {
      MTrace.getDefaultTrace().stackTrace( e );
      MTrace.getDefaultTrace().sdkTrace("TibrvException caught when handling message event in MHawkMicroAgent: "+e.getMessage() );  
    }
  }
}
