package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MBaseComponent;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
MAdvisory provides a simple API to send an advisory message.
To do this, you must supply the subject line and the MRvSession,
along with an MTree that may be just a single String in an element.
 */

public class MAdvisory extends MBaseComponent
{
    /**
     * Names added through addSubject; the subscription methods do not use this list.
     */
    Vector subjects;
    /**
     * NameValuePair entries of subject and session, used to locate advisory subscribers.
     */
    Vector subjectSessions;
    MApp mapp;
    
    Hashtable m_sdkAdvisories = new Hashtable();

    // The tag under which a text advisory message is stored
    public static final String M_SDK_ADVISORY_TAG = "ADV_MSG";

   /**
   * Add a subscription on the process transport
   *
   * @param subject    the advisory subject (application info is inserted)
   * @exception  MException
   */
   public void addSubscription(String subject)
   throws MException
   {
      // Single-argument subscriptions go to the process transport after the application info is
      // inserted.
      addSubscription(insertAppInfo(subject), "PROCESS_TRANSPORT");
   }
   
   /**
    * Add a subscription
    *
    * @param subject    the advisory subject
    * @param sessionName the RvSession name to use
    * @exception  MException
    */
    public void addSubscription(String subject, 
				String sessionName) 
	throws MException {
    validateSubject(subject);
    if( sessionName == null )
      throw new MInvalidInputException("AESDKJ-0409","MRvSession name");

    // The pair is recorded before the session lookup, so it stays listed even when the lookup
    // below throws.
    addSubjectSession(subject, sessionName);

    // The component must be an MRvSession; a missing one gives 0418, any other type gives 0519.
    MComponent comp = mapp.getComponentRegistry().getComponent(sessionName);
    if( comp == null )
      throw new MInvalidInputException("AESDKJ-0418", sessionName +
				       "(MRvSession)",
				       "MAdvisory.addSubscription()");

    if( comp instanceof MSession ) {
      if( comp instanceof MRvSession ) { 
	  ((MRvSession) comp).createAdvisorySubscriber(subject);
      }
      else
	  throw new MInvalidInputException("AESDKJ-0519");

    }
    else throw new MInvalidInputException("AESDKJ-0519");
  }

   /**
   * Remove a subscription on the process transport
   *
   * @param subject  the advisory subject (application info is inserted)
   * @exception  MException
   */
  public void removeSubscription(String subject) throws MException {
    // Removal does not take the pair out of subjectSessions, so it still appears in
    // getSubjects(sessionName).
    removeSubscription(insertAppInfo(subject), "PROCESS_TRANSPORT");
  }

  /**
   * Remove a subscription
   *
   * @param subject  the advisory subject
   * @param sessionName the RvSession
   * @exception MException 
   */
  public void removeSubscription(String subject, String sessionName)
      throws MException {
    validateSubject(subject);
    if (sessionName == null) {
      throw new MInvalidInputException("AESDKJ-0409", "MRvSession name");
    }

    MComponent comp = mapp.getComponentRegistry().getComponent(sessionName);
    if (comp == null)
	throw new MInvalidInputException("AESDKJ-0418", sessionName +
					 "(MRvSession)",
					 "MAdvisory.addSubscription()");


    if( comp instanceof MSession ) {
      if( comp instanceof MRvSession ) {
	((MRvSession) comp).removeAdvisorySubscriber(subject);
      }
      else
	throw new MInvalidInputException("AESDKJ-0519");
    }
    else throw new MInvalidInputException("AESDKJ-0519");
  }

   /**
   * Send an Advisory on the process transport.
   *
   * @param  subject      the advisory subject
   * @param  sessionName  the advisory class
   * @param  data         the message
   * @exception  MException thrown to signify advisory was not sent
   */
  public void send(String subject, String sessionName, MTree data)
      throws MException {
    if (data == null) {
      throw new MInvalidInputException("AESDKJ-0409", "Advisory message");
    }
    // Every shorter send overload ends in the five-argument MTree send using the USER category.
    send(subject, sessionName, M_USER_CATEGORY, data, "PROCESS_TRANSPORT");
  }

   /**
   * Send an Advisory on the process transport.
   *
   * @param  subject      the advisory subject
   * @param  sessionName  the advisory class
   * @param  message      the text message
   * @exception  MException  thrown to signify advisory was not sent
   */
  public void send(String subject, String sessionName, String message)
      throws MException {
    send(subject, sessionName, M_USER_CATEGORY, message, "PROCESS_TRANSPORT");
  }

  /**
   * Send an Advisory on the given transport.
   *
   * @param  subject        the advisory subject
   * @param  sessionName    the advisory class
   * @param  message        the text message
   * @param  transportName  the transport name
   * @exception MException thrown to signify advisory was not sent
   */
  public synchronized void send(String subject, String sessionName,
				String message, String transportName)
  throws MException {
      send(subject, sessionName, M_USER_CATEGORY, message, transportName);
  }

  /**
   * Send an Advisory on the given transport.
   *
   * @param  subject        the advisory subject
   * @param  sessionName    the advisory class
   * @param  data           the message
   * @param  transportName  the transport name
   * @exception MException thrown to signify advisory was not sent
   */
  public synchronized void send(String subject, String sessionName,
				MTree data, String transportName)
  throws MException {
    if (data == null) {
      throw new MInvalidInputException("AESDKJ-0409", "Advisory message");
    }
    send(subject, sessionName, M_USER_CATEGORY, data, transportName);
  }

  public MAdvisory( MApp mapp ) {
    super(mapp.getComponentRegistry(), "_advisory");
    // Called right after the base constructor registers the "_advisory" name.
    remove();
    subjects = new Vector();
    subjectSessions = new Vector();
    this.mapp = mapp;
  }

  /**
   * Add a subject to the list of pre-defined session subjects
   *
   * @param subject The subject
   * @exception MException
  */
  public void addSubject(String subject) throws MException
  {
      subjects.addElement(subject);
  }

  /**
   * Matching ignores case on both fields. Returns false when the pair is already recorded, so no
   * duplicate is added.
   */
  public boolean addSubjectSession(String subject, String sessionName) throws MException {
    Enumeration subSessions = subjectSessions.elements();
    while( subSessions.hasMoreElements() ) {
      NameValuePair nv = (NameValuePair) subSessions.nextElement();
      if( nv.getName().equalsIgnoreCase(subject)
	  &&
	  nv.getValue().equalsIgnoreCase(sessionName)
	  )
	return(false);
    }

    NameValuePair nameValue = new NameValuePair(subject, sessionName);
    subjectSessions.addElement(nameValue);
    
    return true;
  }
  
  /**
   * validate the input subject
   *
   * @param subject The subject
   * @exception MException
  */
  private void validateSubject( String subject ) 
  throws MException {
    // Null, empty and whitespace-only subjects are rejected.
    if( subject == null || subject.trim().length() == 0 ) 
      throw new MInvalidInputException("AESDKJ-0409", "Subject name");
  }

  /**
   * Get the Vector of defined component subjects
   *
  */
  public Enumeration getSubjects()
  {
      return subjects.elements(); 
  }

    /**
     * Session names are compared without regard to case. A null sessionName throws
     * NullPointerException once any pair exists.
     */
    public Enumeration getSubjects(String sessionName) {
	Vector ret = new Vector();
    Enumeration subSessions = subjectSessions.elements();
    while( subSessions.hasMoreElements() ) {
      NameValuePair nv = (NameValuePair) subSessions.nextElement();
      if( nv.getValue().equalsIgnoreCase(sessionName) )
	ret.addElement(nv.getName());
    }

    return ret.elements();
  }

  /**
   * <p>This method inserts application information into subjects
   * starting with &quot;_SDK&quot;</p><br>
   *
   * @param subject Full path subject name.
   */
  public String insertAppInfo(String subject) throws MException {
    final String SOA_STRING = "_SDK";

    // Only subjects that start with "_SDK" and are longer than it are rewritten. For example
    // "_SDK.X" becomes "_SDK.app.inst.X".
    if (subject.length() > SOA_STRING.length() &&
        subject.substring(0, SOA_STRING.length()).equals(SOA_STRING)) {
          
        String appName = ((MApp)getRegistry().getApp()).getAppParameters().getAppName();
        String appInstanceId = ((MApp)getRegistry().getApp()).getAppParameters().getAppInstanceId();
        
        subject = subject.substring(0, SOA_STRING.length()) + "." + appName + 
          "." + appInstanceId + subject.substring(SOA_STRING.length());
    }

    return subject;
  }

    // The category used for user advisories
    static final String M_USER_CATEGORY = "USER";

  public synchronized void send(String subject, String sessionName, String category,
			 String data, String transportName)
      throws MException {
    if (data == null) {
	throw new MInvalidInputException("AESDKJ-0409", "Advisory message");
    }
    // A text advisory is wrapped under the ADV_MSG tag, which MAdvisoryListener reads back.
    MTree sdkTree = new MTree(null);

    sdkTree.append(M_SDK_ADVISORY_TAG, data);
    
    send(subject, sessionName, category, sdkTree, transportName);
  }
    
  public synchronized void send(String subject, String sessionName, String category,
			 MTree data, String transportName) 
	throws MException {

    if( sessionName == null || sessionName.trim().length() == 0 )
      throw new MInvalidInputException("AESDKJ-0409","Advisory class");

    // A null transportName is looked up before the null check further down can reject it.
    MComponent comp = mapp.getComponentRegistry().getComponent(transportName);
    if( comp == null )
      throw new MInvalidInputException("AESDKJ-0418", transportName + 
				       "(MRvSession)",
				       "MAdvisory.addSubscription()");

    if( comp instanceof MSession ) {
      if( comp instanceof MRvSession ) {

	validateSubject(subject);

	// Builds "_SDK.<sessionName>.<category>.<subject>". On the process transport insertAppInfo
	// then adds the application name and instance id.
	String subj = "_SDK." + sessionName 
	    + '.' 
	    + category 
	    + '.' 
	    + subject;
	try {
	  TibrvMsg msg = null;

	  if( transportName == null )
	    throw new MInvalidInputException("AESDKJ-0409", 
					     "MRvSession name");
	  
	  TibrvTransport transport = null;
	  if (transportName.equals("PROCESS_TRANSPORT")) {
	    transport = Tibrv.processTransport();
	    subj = this.insertAppInfo(subj);
	  }
	  else {
	    MRvSession session = getRegistry().getSession(transportName);
	    if (session == null) {
	      throw new MInvalidInputException("AESDKJ-0418",
					       transportName + "(MRvSession)",
					       "MAdvisory.send()");
	    }
	    transport = session.getTibrvTransport();
	  }
	  
	  
	  msg = null;
	  int fmt = data.getMessageFormat();
	  // Formats 3 and 4 carry XML text, so only the text body is sent, under the "^XMLJMS^" or
	  // "^XMLRV^" field.
	  if (fmt == 3) {
	    MTree newTree = new MTree(null);
	    newTree.append("^XMLJMS^", data.getTextBody());
	    msg = newTree.to_tibrvMsg();
	  }
	  else if (fmt == 4) {
	    MTree newTree = new MTree(null);
	    newTree.append("^XMLRV^", data.getTextBody());
	    msg = newTree.to_tibrvMsg();
	  }
	  else {
	    msg = data.to_tibrvMsg();
	  }
	  msg.setSendSubject(subj);
	  transport.send(msg);
	} catch (TibrvException e) {
	  MTrace.getDefaultTrace().stackTrace(e);
	  throw new MNestedException("AESDKJ-0407", e);
	}
      }
      else throw new MInvalidInputException("AESDKJ-0519");
    }
    else throw new MInvalidInputException("AESDKJ-0519");
  }

  /**
   * Set the MAdvisoryListener. This is necessary if any advisories are 
   * sent to this role.
   * <p>The first parameter is the new advisory Listener.
   */
  public void setAdvisoryListener(MAdvisoryListener listener, MAdvisoryListener oldListener) {
    String advisoryName = null;
    Enumeration subSessions = subjectSessions.elements();
    while( subSessions.hasMoreElements() ) {
      NameValuePair nv = (NameValuePair) subSessions.nextElement();
      // Subscriber names are formed as subject + session + "Advisory", with no separator between
      // them.
      advisoryName = nv.getName() + nv.getValue() + "Advisory";
      MSubscriber ms = (MSubscriber) mapp.getComponentByName(advisoryName);
      if( ms == null ) {
	// no subscriber for this subject and session
	continue;
      }
      // The subscriber is deactivated while its listener is swapped and reactivated afterwards. A
      // failure is traced and the loop goes on to the next pair.
      try {
	ms.deactivate();
	ms.removeListener(oldListener);
	ms.addListener(listener);
	ms.activate();
      } catch( MException mexcp ) {
	MTrace.getDefaultTrace().stackTrace(mexcp);
	MTrace.getDefaultTrace().sdkTrace("Error: unable to switch MAdvisoryListener for session, " + nv.getValue() +
					  " and subject, " + nv.getName());
      }
    }
  }

    /**
     * Stores the tree under a new random id, which the caller uses to remove it later.
     */
    public String addRpcAdvisory( MTree tree )
    {
	String ticket = SdkUtil.nextRandomId();
	m_sdkAdvisories.put( ticket, tree );
	return ticket;
    }

    public MTree removeRpcAdvisory( String ticket )
    {
	MTree tree = (MTree) m_sdkAdvisories.get( ticket );
	// Returns null for an unknown id. Each tree can be removed only once.
	if (tree != null) m_sdkAdvisories.remove( ticket );
	return tree;
    }


}
