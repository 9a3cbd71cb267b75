package com.tibco.sdk.hawk;

import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

/**
 * Answers information requests with a description of the microagent.
 */

class MHawkInfoResponder implements TibrvMsgCallback
{
  MHawkMicroAgent agent;
  /**
   * Built on first use and reused afterwards; name, inbox and help text changed later are not
   * reflected.
   */
  TibrvMsg cachedResponseMsg = null;

  public MHawkInfoResponder
    ( MHawkMicroAgent context
    )
  {
    this.agent = context;
  }

  public TibrvMsg getResponseMsg()
  {
    // If building fails, this stays null and the next call tries again.
    if ( cachedResponseMsg == null ) {
        try {
          TibrvMsg msg = new TibrvMsg();
          msg.add("APP_NAME", agent.getName());
          msg.add("INBOX", agent.rvInboxListener.getSubject() );
          msg.add("AMI_VERSION", "1.1");
          msg.add("HELP", agent.getHelpString() );
          cachedResponseMsg = msg;
        } catch (TibrvException e) {
          MTrace.getDefaultTrace().stackTrace( e );
          MTrace.getDefaultTrace().sdkTrace("TibrvException caught when getting response messages in MHawkMicroAgent: "+e.getMessage() );  
        }
    }
    return( cachedResponseMsg );
  }

  /**
   * Method that is called whenever
   * a request for information on this agent is detected by this agent.
   *
   * @param listener Tibrv listener instance
   * @param msg message coming on the wire
   */
  public void onMsg
    ( TibrvListener  listener,
      TibrvMsg msg
    )
  {
    try {
      TibrvMsg response = getResponseMsg();
      // The shared cached message gets a new send subject on each request, so concurrent callbacks
      // can interfere.
      response.setSendSubject( msg.getReplySubject() );
      agent.getSession().getTransport().send(response);
    } catch (Exception e) {
      MTrace.getDefaultTrace().stackTrace( e );
      MTrace.getDefaultTrace().sdkTrace("Exception caught when getting response messages in MHawkMicroAgent: "+e.getMessage() );  
    }
  }
}
