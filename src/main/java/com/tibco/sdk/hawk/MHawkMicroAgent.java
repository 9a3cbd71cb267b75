package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MBaseComponent;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.transport.BaseTransport;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;
import java.util.Hashtable;

/** <p>This class represents a Hawk micro agent (HMA).
 * A micro agent holds a set of Hawk methods keyed by name. When activated, it listens on an
 * inbox for method invocations and on the Hawk discovery subject, and announces itself to the
 * Hawk agent. When deactivated, its listeners are destroyed.</p>
 */
public abstract class MHawkMicroAgent extends MBaseComponent implements MHawkSystemMethodNames {
   /** Standard name of the micro agent */
 public static final String M_HAWK_STD_MICRO_AGENT_NAME = "COM.TIBCO.ADAPTER";
   /** Standard help text of the micro agent */
 public static final String M_HAWK_STD_MICRO_AGENT_INFO = "TIB/Adapter Java SDK standard HMA";

   /**
    * Defines all the possible unsolicited message types:</br> INFO, WARNING, ERROR
    */
  public interface UnsolicitedMsgType {
    final static int INFO = 0;
    final static int WARNING = 1;
    final static int ERROR = 2;
  }
  /**
   * Indexed by the UnsolicitedMsgType value; any other type makes sendNotification fail with an
   * index error.
   */
  private static String[] unsolicitedTypeNames = {"INFO", "WARNING", "ERROR"};

  /**
   * Keyed by method name, so adding a method with the same name replaces the earlier one.
   */
  Hashtable methods = new Hashtable(19);
  MHawkSystemMethods javaSystemMethods;
  String helpStr;

  BaseTransport rvSession = null;
  String rvSessionName = null;
  TibrvListener rvInboxListener = null;
  TibrvListener rvDiscoveryListener = null;
  /**
   * Milliseconds, which gives 10000 as the default.
   */
  int m_iTimeout = 10 * 1000;
  MApp mapp;
  int unsolicitedMsgCnt = 0;
  /** Gets the assigned MApp */
  public MApp getApp() {
    return mapp;
  }
   /** Gets the assigned session */
  public  BaseTransport getSession() {
    return rvSession;
  }

  /**
   * Hawk method timeout
   *
   * @return The Hawk method timeout value
   */
  public int getHawkMethodTimeout() {
    return m_iTimeout;
  }

  public void setHawkMethodTimeout(int interval) {
    m_iTimeout = interval;
  }

  /**
   * Constructor
   */
  protected MHawkMicroAgent(MApp app, String name, String help, BaseTransport s) {
    super(app.getComponentRegistry(), name);
    helpStr = help;
    rvSession = s;
    mapp = app;
    init();
  }

  /**
   * Constructor
   */
  protected MHawkMicroAgent(MApp app, String name, String help, String nm) {
    super(app.getComponentRegistry(), name);
    helpStr = help;
    rvSessionName = nm;
    mapp = app;
    init();
  }

  void init() {
    javaSystemMethods = new MHawkSystemMethods(this);
  }

  // resolves the session by name from the component registry on first use
  BaseTransport getRvSession() {
    if (rvSession == null) {
      MRvSession rvs = getApp().getComponentRegistry().getSession(
          rvSessionName);
      // The instanceof check also screens out null when no session with that name is registered.
      if (rvs instanceof MRvSession)
        rvSession = rvs.getTransport();
    }
    return rvSession;
  }

  /**
   * Gets the micro agent help string.
   *
   */
  public String getHelpString() {
    return helpStr;
  }

  /**
   * Gets the Enumeration of the Hawk methods (MHawkMethod) of this micro agent.
   */
  public Enumeration getMethods() {
    return methods.elements();
  }

  /**
   * Gets the Hawk method.
   */
  public MHawkMethod getMethod(String methodName) {
    return (MHawkMethod)methods.get(methodName);
  }

  /**
   * Activates the micro agent.
   * @see #deactivate()
   */
  @Override
  public void activate() throws MException {
    // Activating twice is a no-op, so listeners are not created again.
    if (isActivated()) {
      return;
    }
    Enumeration meths = getMethods();
    // Every method is validated before any listener is created, so a failing method stops
    // activation with nothing to undo.
    while (meths.hasMoreElements()) {
      ((MHawkMethod)meths.nextElement()).validateParameters();
    }
    try {
      BaseTransport rv = getRvSession();
      // Invocations arrive on a private inbox; its subject is sent to the agent in the START, INFO
      // and STOP messages.
      rvInboxListener = new TibrvListener(rv.getQueue(),
                                          new MHawkMessageDispatcher(this),
                                          rv.getTransport(),
                                          rv.getTransport().createInbox(),
                                          null);

      MHawkInfoResponder hresp = new MHawkInfoResponder(this);
      TibrvMsg msg = hresp.getResponseMsg();
      msg.setSendSubject("_LOCAL._HAWK.AMI.START");
      // The discovery listener is created before the START message is sent.
      rvDiscoveryListener = new TibrvListener(rv.getQueue(),
                                              hresp,
                                              rv.getTransport(),
                                              "_LOCAL._HAWK.AMI.DISCOVERY",
                                              null);
      // Now send the message
      rv.getTransport().send(msg);
    }
    catch (Exception e) {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace("Exception caught when activating MHawkMicroAgent: "+e.getMessage());
      // super.activate is skipped, so the agent stays inactive; a listener created before the
      // failure is not destroyed.
      throw new MException(e.getMessage());
    }
    super.activate();

  }

  /**
   * Deactivates the micro agent and destroys its listeners.
   */
  @Override
  public void deactivate() throws MException {
    if (!isActivated()) {
      return;
    }
    try {
      if (rvInboxListener != null) {
        rvInboxListener.destroy();
        rvInboxListener = null;
      }
      if (rvDiscoveryListener != null) {
        rvDiscoveryListener.destroy();
        rvDiscoveryListener = null;
      }
    }
    catch (Exception e) {
    }
    super.deactivate();
  }

  /**
   * Sends an unsolicited message to the Hawk agent.
   */
  public void sendNotification(int type, String message) throws MHawkException {
    if (!isActivated()) {
      throw new MHawkException("AESDKJ-0453", getName(), "MHawkMicroAgent");
    }
    try {
      TibrvMsg msg = new TibrvMsg();
      msg.add("TYPE", unsolicitedTypeNames[type]);
      msg.add("TEXT", message);
      // The counter increments on every attempt, including attempts whose send fails.
      msg.add("ID", unsolicitedMsgCnt++);
      msg.add("INBOX", rvInboxListener.getSubject());
      msg.setSendSubject("_LOCAL._HAWK.AMI.INFO");
      getSession().getTransport().send(msg);
    }
    catch (Exception e) {
      throw new MHawkException(e.getMessage());
    }
  }

  /**
   * Sets the monitored object on every method that does not have one yet.
   */
  public void setMonitoredObject(Object obj) {
    Enumeration meths = getMethods();
    while (meths.hasMoreElements()) {
      MHawkMethod m = (MHawkMethod)meths.nextElement();
      if (m.getMonitoredObject() == null)
        m.setMonitoredObject(obj);
    }
  }

  /**
   * Sends a stop message for this micro agent to the Hawk agent.
   */
  public void stopMicroAgent() {
    try {
      TibrvMsg inboxMsg = new TibrvMsg();
      // Throws NullPointerException before activation because the inbox listener is null, which
      // the empty catch then hides.
      inboxMsg.add("INBOX", rvInboxListener.getSubject());
      inboxMsg.add("STOP", true);
      inboxMsg.setSendSubject("_LOCAL._HAWK.AMI.STOP");
      getSession().getTransport().send(inboxMsg);
    }
    catch (Exception e) {
    }
  }

  /////////////////////////////////////////////////////////////////////
  //  Internal applications with package scope.
  /////////////////////////////////////////////////////////////////////

  void internalAddMethod(MHawkMethod hmm) {
    methods.put(hmm.getMethodName(), hmm);
    hmm.addMicroAgent(this);
  }

  /**
   * Adds the Hawk method.
   */
  public void addMethod(MHawkMethod hmm) {
    internalAddMethod(hmm);
  }

  MHawkMethod internalRemoveMethod(MHawkMethod hmm) {
    // Removal is by name, so a different method instance registered under the same name is the one
    // removed.
    MHawkMethod mth = (MHawkMethod)methods.remove(hmm.getMethodName());
    if (mth == null)
      return null;
    mth.removeMicroAgent(this);
    return mth;
  }

  TibrvMsg invokeCustomMethod(String name, TibrvMsg msg) {
    MHawkMethod mth = (MHawkMethod)methods.get(name);
    try {
      if (mth == null) {
        TibrvMsg retMsg = new TibrvMsg();
        retMsg.add("ERROR", true);
        retMsg.add("ERROR_MSG", "Method " + name + " not found");
        return retMsg;
      }
    }
    catch (TibrvException e) {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace("TibrvException caught when invoking custom method in MHawkMicroAgent: "+e.getMessage());
    }
    // A TibrvException while building the not-found reply leads here with mth null.
    return mth.invoke(msg);
  }
}
