package com.tibco.sdk.events.rv;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.transport.BaseTransport;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

/**
 * Publisher endpoint that sends through RV certified messaging.
 */
public class CmPublisher extends RvSender
{

  /**
   * CM time limit in seconds; 0.0 until the constructor sets it.
   */
  private double timeLimit = 0.0;
  private long lastSequence = 0L;
  private long messageCount2;
  
  public CmPublisher(MComponentRegistry registry, String componentName, MSession session, MRvEndpointSpec config)
  {
    super(registry, componentName, session, config);

    // Set CM publisher's default cm time limit from the endpoint spec or the session default setting 
    timeLimit = SdkUtil.toSecondsOr(config.timeout, ((MRvSession) session).getCompleteTime());
  }
  
  /**
   * Send the supplied tree to the destination specified on the endpoint spec for this client
   */
  @Override
  public void publish(MTree message)
    throws MException
  {
    try
    {
      TibrvTransport transport = getTransport();
      TibrvMsg tibmsg = buildMessage(message, (String) null);

      // A null built message is skipped without being sent or counted.
      if (tibmsg == null)
      {
        return;
      }
      // The time limit must be set before sending so the transport can apply it to this message.
      TibrvCmMsg.setTimeLimit(tibmsg, timeLimit);

      recordSent(registry, perfId, tibmsg);
      transport.send(tibmsg);
      // The sequence is read after the send, since the CM transport assigns it during the send.
      lastSequence = TibrvCmMsg.getSequence(tibmsg);

      incrementSentCount();
    }
    catch (TibrvException rvex)
    {
      throw new MNestedException("AESDKJ-0407", rvex);
    }
  }

  /**
   * Record this message as sent.
   * @return the updated counter value
   */
  private synchronized long incrementSentCount() {
    registry.incrementTotalMessageSent();
    return ++messageCount2;
  }

  /**
   * The number of messages sent to by this client
   */
  @Override
  public long getMessageCount()
  {
    return messageCount2;
  }

  public long getLastSequence()
  {
    return lastSequence;
  }

  /**
   * Updates both the live time limit and the spec, so the spec records the raw timeout value while
   * timeLimit holds seconds.
   */
  public void setTimeout(long timeout)
    throws MException
  {
    // Convert the supplied timeout to seconds
    timeLimit = SdkUtil.toSecondsOr(timeout, ((MRvSession) session).getCompleteTime());
    // Set the timeout into the endpoint config...
    endpointSpec.timeout = timeout;
  }

  public void addListener(String name)
    throws MException
  {
    try
    {
      addListeners(name);
    }
    catch (TibrvException rvex)
    {
      throw new MNestedException("AESDKJ-0407", rvex);
    }

  }

  public void removeListener(String name)
    throws MException
  {

    try
    {
      removeListeners(name);
    }
    catch (TibrvException rvex)
    {
      throw new MNestedException("AESDKJ-0407", rvex);
    }

  }

  /*
   *	Private Methods
   */
  /**
   * Adds each comma-separated name as a CM listener on the destination.
   */
  private void addListeners(String name)
    throws TibrvException, MException
  {
    // Get the transport from the communication object.
	BaseTransport bt = ((MRvSession)session).getTransport();
	// The session transport and its RV transport are both checked, and either being missing is
	// reported with the same code.
	if (null == bt){
	  throw new MException("AESDKJ-0451",
	                     "MPublisher ",
	                     name);
	}
    TibrvTransport transport = bt.getTransport();
    if (null == transport){
      throw new MException("AESDKJ-0451",
                         "MPublisher ",
                         name);
    }
    // For example, "a, ,b" gives "a" and "b"; blank entries are skipped after trimming.
    String[] listenerNames = name.split(",");

    for (int i = 0;i < listenerNames.length;
      i++)
    {
      String listeners = listenerNames[i].trim();
      if (listeners != "" && listeners.length() > 0)
      {
        ((TibrvCmTransport)transport).addListener(listeners, endpointSpec.destinationName);
      }
    }
  }
  
  /**
   * Removes the named CM listener from the destination.
   */
  private void removeListeners(String name)
    throws TibrvException, MException
  {
    // Get the transport from the communication object.
    BaseTransport bt = ((MRvSession)session).getTransport();
    if (null == bt){
      throw new MException("AESDKJ-0451",
                         "MPublisher ",
                         name);
    }
    TibrvTransport transport = bt.getTransport();
    if (null == transport){
      throw new MException("AESDKJ-0451",
                         "MPublisher ",
                         name);
    }
    ((TibrvCmTransport)transport).removeListener(name, endpointSpec.destinationName);
  }

}
