/*
 * Describes a publishing endpoint: subject, reply subject, wire format, message timeout and a list
 * of pre-registered listener names, stored in the inherited high-level Assoc. The protected
 * constructor reads these from a stored record, while the public constructors take arguments and
 * mark the object as added. The getters for subject, reply subject, wire format and timeout read
 * the Assoc, toString prints the fields, and each setter updates both. The listener list is kept
 * in a Vector and mirrored as repeated "preRegister" pairs.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Vector;

public class RepoPublisherEndpoint extends RepoStandardEndpoint implements RepoInterface
{
	private String subject			= null;
	private String replySubject		= null;
	private String wireFormat		= null;
	/**
	 * Field default used when the stored record has no timeout, or an empty one.
	 */
	private int messageTimeout		= 60;

	// Private list of strings representing preRegister listeners for this endpoint
	private Vector listeners = new Vector();
	
	/**
	 * The timeout string is parsed with Integer, so a non-numeric value throws
	 * NumberFormatException. Listeners are read from the path Assoc passed in, while the other
	 * values come from the inherited high-level Assoc.
	 */
	protected RepoPublisherEndpoint(RepoClient repoClient, String paramNodeName, Assoc thisPathAssoc) throws Exception
	{
		super(repoClient, paramNodeName, thisPathAssoc);
		try {
			subject = (String) m_highLevelAssoc.get("subject");
			wireFormat = (String) m_highLevelAssoc.get("wireformat");
			replySubject = (String) m_highLevelAssoc.get("replySubject");
			String iMessageTimeout = (String) m_highLevelAssoc.get("messageTimeout");
			if ((iMessageTimeout != null) && (!iMessageTimeout.equals("")))
				messageTimeout = new Integer(iMessageTimeout).intValue();
			
			retrievePreRegisteredListeners(thisPathAssoc);
			
			setObjectType((String) m_highLevelAssoc.get("objectType"));
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Walks every pair of the given Assoc by index and keeps each String-valued "preRegister" pair
	 * in order, duplicates included; any failure is rewrapped.
	 */
	private void retrievePreRegisteredListeners(Assoc thisPathAssoc) throws Exception
	{
		
		try {
			Object pairValue = null;
			int cnt = thisPathAssoc.getCount();
			for (int i=0; i<cnt; i++) {
				AssocPair pair = thisPathAssoc.getNth(i);
				String name = pair.getName();
				pairValue = pair.getValue();
				
				if ((pairValue instanceof String) && (name.equals("preRegister"))) {
					String value = pairValue.toString();
					listeners.addElement(value);					
				}
			}
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoStandardObject.retrievePreRegisteredListeners() ...\n"+e.getClass()+": \n"+e.getMessage());
		}
	}

	
	/**
	 * A given listener Vector is used as the field itself, not copied. A timeout of 0 appends no
	 * "messageTimeout" pair, so getMessageTimeout returns 0.
	 */
	public RepoPublisherEndpoint(RepoClient repoClient, String paramName,
			String paramNamespace, String paramOwner, String paramVersion, 
			String paramDescription, String paramHelpText,
			String paramSubject, String paramWireFormat, Vector paramListeners, 
			String paramReplySubject, int paramMessageTimeout)
			throws Exception
	{
		super(repoClient, paramName, paramNamespace, paramOwner, 
				paramVersion, paramDescription, paramHelpText);

		try {
			subject = paramSubject;
			wireFormat = paramWireFormat;
			if (paramListeners != null)
				listeners = paramListeners;
			replySubject = paramReplySubject;
			messageTimeout = paramMessageTimeout;
			
			validateEndpoint();
					
			// Only the first occurrence of each name is appended. For example, [a, b, a] appends
			// "preRegister" pairs for a and b, while the listeners field keeps all three.
			Vector appendedListeners = new Vector();
			
			Enumeration i = listeners.elements();
			while (i.hasMoreElements()) {
				String listener = (String) i.nextElement();
				if (!appendedListeners.contains(listener)) {
					m_highLevelAssoc.append("preRegister", listener);
					appendedListeners.addElement(listener);					
				}
			}

			if (subject != null)
				m_highLevelAssoc.append("subject", subject);

			if (replySubject != null)
				m_highLevelAssoc.append("replySubject", replySubject);

		    if (wireFormat != null)
		    	m_highLevelAssoc.append("wireformat", wireFormat);

		    if (messageTimeout != 0)
		    	m_highLevelAssoc.append("messageTimeout", (new Integer(messageTimeout)).toString());	    

		    bObjectAdded = true;
		}
		catch(Exception e) {
			throw e;
		}
	}

	public RepoPublisherEndpoint(RepoClient repoClient, String paramName,
			String paramNamespace, String paramDescription, String paramSubject)
			throws Exception
	{
		// Fixed values are passed to the parent constructor. Unlike the full constructor, the
		// subject is appended before validateEndpoint runs.
		super(repoClient, paramName, paramNamespace, "Producer", 
				paramDescription, null, "/tibco/public/scalar/ae/any");

		try {
			subject = paramSubject;
			if (subject != null)
				m_highLevelAssoc.append("subject", subject);
			
			validateEndpoint();
			
			// messageTimeout keeps its field value of 60 here but no pair is appended, so toString
			// shows 60 while getMessageTimeout returns 0.
			bObjectAdded = true;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public String toString()
	{
		String toOutput = super.toString();
		toOutput += "subject        = "+subject+"\n";
		toOutput += "preRegister    = "+listeners.toString()+"\n";
		toOutput += "replySubject   = "+replySubject+"\n";
		toOutput += "messageTimeout = "+messageTimeout+"\n";
		toOutput += "wireformat     = "+wireFormat+"\n";
		return toOutput;
	}
	
	public String getSubject()
	{
		return (String) m_highLevelAssoc.get("subject");
	}

	public String getReplySubject()
	{
		return (String) m_highLevelAssoc.get("replySubject");
	}

	/**
	 * A missing or empty "messageTimeout" pair yields 0; any other value is parsed, for example
	 * "30" gives 30.
	 */
	public int getMessageTimeout()
	{
		if (m_highLevelAssoc.get("messageTimeout") == null || "".equals(m_highLevelAssoc.get("messageTimeout")))
			return 0;		
		return new Integer((String) m_highLevelAssoc.get("messageTimeout")).intValue();
	}

	public String getWireFormat() 
	{
		return (String) m_highLevelAssoc.get("wireformat");
	}
	
	/**
	 * Returns null instead of an empty Vector, and otherwise the field itself, so a caller's
	 * changes affect this endpoint.
	 */
	public Vector getListeners()
	{
		if (listeners.isEmpty())
			return null;
		else
			return listeners;
	}
	
	/**
	 * Linear scan with equals; a null element in the list throws, and that failure is rewrapped as
	 * RepoExceptionObject.
	 */
	public boolean listenerExists(String listenerName) throws Exception
	{
		try {
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				String listener = (String) e.nextElement();
				if (listener.equals(listenerName))
					return true;
			}
			return false;
		}
		catch(Exception e) {
			throw new RepoExceptionObject("Exception in RepoPublisherEndpoint.getListener() ...\n"+e.getClass()+": \n"+e.getMessage());
		}		
	}
	
	/**
	 * The duplicate RepoDuplicateException is caught below and rewrapped, so callers receive a
	 * RepoExceptionObject whose message contains the duplicate text.
	 */
	public void createListener(String listenerName) throws Exception
	{
		try {
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				String listener = (String) e.nextElement();
				if (listener.equals(listenerName))
					throw new RepoDuplicateException("A pre-registered listener with the name "+listenerName+" already exists.  Listeners cannot be duplicated");					
			}
			listeners.addElement(listenerName);
			m_highLevelAssoc.append("preRegister", listenerName);
		}
		catch(Exception e) {
			throw new RepoExceptionObject("Exception in RepoPublisherEndpoint.createListener() ...\n"+e.getClass()+": \n"+e.getMessage());
		}		
	}
	
	/**
	 * Does nothing when the name is absent. Otherwise it drops the name from the list and rebuilds
	 * the Assoc pairs from the remaining list. For example, [a, b, c] minus b removes three
	 * "preRegister" pairs and appends a and c.
	 */
	public void deleteListener(String listenerName) throws Exception
	{
		int cnt;
		try {
			if (listenerExists(listenerName))	{	
				// The size is taken before removal so that the loop below removes one
				// "preRegister" pair for each listener that was present.
				cnt = listeners.size();
				Enumeration e = listeners.elements();
				
				while (e.hasMoreElements()) {
					String listener = (String) e.nextElement();
					if (listener.equals(listenerName)) {
						listeners.removeElement(listenerName);
					}
				}
				
				for (int i=0; i<cnt; i++) {
					m_highLevelAssoc.remove("preRegister");
				}
				
				Enumeration k = listeners.elements();				
				while (k.hasMoreElements()) {
					String listener = (String) k.nextElement();
					m_highLevelAssoc.append("preRegister", listener);
				}
			}
		}
		catch(Exception e) {
			throw new RepoExceptionObject("Exception in RepoPublisherEndpoint.deleteListener() ...\n"+e.getClass()+": \n"+e.getMessage());
		}
	}
	
	/**
	 * Unlike the full constructor, this always appends the pair, even for 0.
	 */
	public void setMessageTimeout(int newMessageTimeout) throws Exception
	{
		try {
			messageTimeout = newMessageTimeout;
			if (m_highLevelAssoc.get("messageTimeout") != null)
				m_highLevelAssoc.remove("messageTimeout");
		    m_highLevelAssoc.append("messageTimeout", (new Integer(messageTimeout)).toString());			
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A null value removes the "replySubject" pair and appends nothing, so getReplySubject then
	 * reads no value.
	 */
	public void setReplySubject(String newReplySubject) throws Exception
	{
		try {
			replySubject = newReplySubject;
			if (m_highLevelAssoc.get("replySubject") != null)
				m_highLevelAssoc.remove("replySubject");
			if (replySubject != null)
				m_highLevelAssoc.append("replySubject", replySubject);
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A null value removes the "wireformat" pair and appends nothing.
	 */
	public void setWireFormat(String newWireFormat) throws Exception
	{
		try {
			wireFormat = newWireFormat;
			if (m_highLevelAssoc.get("wireformat") != null)
				m_highLevelAssoc.remove("wireformat");
		    if (wireFormat != null)
		    	m_highLevelAssoc.append("wireformat", wireFormat);			
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A null subject throws, and neither the field nor the Assoc changes.
	 */
	public void setSubject(String newSubject) throws Exception
	{
		try {

			if (newSubject == null) {
				throw new RepoException("Cannot assign a NULL value to the endpoint subject ...");
			}
			else {
				subject = newSubject;
				if (m_highLevelAssoc.get("subject") != null)
					m_highLevelAssoc.remove("subject");
				m_highLevelAssoc.append("subject", subject);				
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
}
