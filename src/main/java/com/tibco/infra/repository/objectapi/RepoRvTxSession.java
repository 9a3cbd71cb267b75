/*
 * Extends the session with a transaction name and two integer timeouts, stored as strings in the
 * inherited Assoc under txName, operationTimeout and defaultTimeLimit. Each constructor sets the
 * object type to session.RVTX. Each constructor and setTxName require txName to be non-null,
 * non-empty and at most 64 characters. The getters parse the Assoc on every call and fall back to
 * 60 and 0 when a value is absent or empty. The two public constructors call validate last.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoRvTxSession extends RepoRvSession {
	private String txName;
	/**
	 * 60 and 0 are the values used when no operationTimeout or defaultTimeLimit is stored.
	 */
	private int operationTimeout = 60;
	private int defaultTimeLimit = 0;
	
		
	/**
	 * For Constructor use, dark use only
	 * 
	 */
	protected RepoRvTxSession(RepoClient client, String name, Assoc rvTxSession)
					throws Exception {
		super(client, name, rvTxSession);
		try {
			
			// The adopted Assoc must already carry a valid txName. The cast throws if the entry is
			// not a String.
			txName = (String)m_highLevelAssoc.get("txName");
			
			if (txName == null)
				throw new RepoException("Cannot assign a NULL value to the txName attribute ...");
			if (txName.equals(""))
				throw new RepoException("Cannot assign an empty value to the txName attribute ...");	
			if (txName.length() > 64)
				throw new RepoException("Cannot assing a value of length exceeding 64 to the txName attribute ...");
			
			String storedValue = null;
			
			storedValue = (String)m_highLevelAssoc.get("operationTimeout");
			// An absent or empty value falls back to the default. A non-numeric string such as
			// "abc" makes new Integer throw NumberFormatException, which aborts construction.
			if ((storedValue  != null) && (!storedValue.equals("")))
				operationTimeout = ((new Integer(storedValue)).intValue());
			else
				operationTimeout = 60;
			
			storedValue = null;
			storedValue = (String)m_highLevelAssoc.get("defaultTimeLimit");
			if ((storedValue  != null) && (!storedValue.equals("")))
				defaultTimeLimit = ((new Integer(storedValue)).intValue());
			else
				defaultTimeLimit = 0;
			// Set after the parent constructor has fixed the type at session.RV. Unlike the public
			// constructors, no validate call follows.
			setObjectType("session.RVTX");
			
		} catch (Exception ee ) { throw ee; }
	}

	/**
	 * Constructor used externally.
	 * <p>
	 * @param client RepoClient: the repository manager under which this command is
	 * 		executed
	 * @param name String: name of the object
	 * @param objectType String: dark use
	 * @param daemon String::must be valid
	 * @param service String: 
	 * @param network String: 
	 * @param mode String::should be <code> synchronous<code> or <code> asynchronous<code>
	 * @param rvVersion String: 
	 * @param txName String
	 * @param operationTimeout int: operation timeout
	 * @param defaultTimeLimit int: default time limit
	 * @throws Exception
	 */
		
	public RepoRvTxSession(RepoClient client, String name, String objectType,
					String daemon, String service, String network,
					String mode, String rvVersion, String txName,
					int operationTimeout, int defaultTimeLimit)
					throws Exception {
		super(client, name, objectType, daemon, service, network, mode, rvVersion);
		try {
			if (txName == null)
				throw new RepoException("Cannot assign a NULL value to the txName attribute ...");
			if (txName.equals(""))
				throw new RepoException("Cannot assign an empty value to the txName attribute ...");	
			if (txName.length() > 64)
				throw new RepoException("Cannot assing a value of length exceeding 64 to the txName attribute ...");
			this.txName = txName;
			// Timeouts are stored without range checks. For example, operationTimeout 30 is
			// appended as the string "30".
			this.operationTimeout = operationTimeout;
			this.defaultTimeLimit = defaultTimeLimit;
			
			if (this.txName!=null)
				m_highLevelAssoc.append("txName",this.txName);
			
			m_highLevelAssoc.append("operationTimeout",(new Integer(operationTimeout)).toString());
			m_highLevelAssoc.append("defaultTimeLimit",(new Integer(defaultTimeLimit)).toString());
			
			// The type is changed before validate, so validate checks against session.RVTX.
			// RepoRvSession.validate has no rule specific to that type. Because the parent
			// constructor stored non-null daemon, service and network, its three common checks
			// find those keys present.
			setObjectType("session.RVTX");
			validate();
			
		} catch (Exception ee ) { throw ee; }
	}
	
	/**
	 * Constructor used externally.
	 * <p>
	 * @param client RepoClient: the repository manager under which this command is
	 * 		executed
	 * @param name String: name of the object
	 * @param objectType String: dark use
	 * @param txName String
	 * @throws Exception
	 */
	
	public RepoRvTxSession(RepoClient client, String name, String objectType, String txName ) 
					throws Exception {
		super(client, name, objectType);
		try {
			if (txName == null)
				throw new RepoException("Cannot assign a NULL value to the txName attribute ...");
			if (txName.equals(""))
				throw new RepoException("Cannot assign an empty value to the txName attribute ...");	
			if (txName.length() > 64)
				throw new RepoException("Cannot assing a value of length exceeding 64 to the txName attribute ...");
			this.txName = txName;
			operationTimeout = 60;
			defaultTimeLimit = 0;
			
			if (this.txName!=null)
				m_highLevelAssoc.append("txName",this.txName);
			
			m_highLevelAssoc.append("operationTimeout",(new Integer(operationTimeout)).toString());
			m_highLevelAssoc.append("defaultTimeLimit",(new Integer(defaultTimeLimit)).toString());
			
			// As in the full constructor, the type is set before validate runs. The parent
			// constructor supplied the defaults for daemon, service, network and mode.
			setObjectType("session.RVTX");
			validate();
			
		} catch (Exception ee ) { throw ee; }
	}
	
	//----------------------------------------------------------------------------------------
	
	public String getTxName(){
		return (String)m_highLevelAssoc.get("txName");
	}
	
	public int getOperationTimeout(){
		// Parses the stored string on each call. For example, "30" returns 30, an absent value or
		// "" returns 60, and a non-numeric string throws NumberFormatException.
		if (m_highLevelAssoc.get("operationTimeout")==null || "".equals(m_highLevelAssoc.get("operationTimeout")))
			return 60;
		else
			return (new Integer((String)m_highLevelAssoc.get("operationTimeout"))).intValue();
	}
	
	public int getDefaultTimeLimit(){
		// Same parsing as getOperationTimeout, with 0 returned when the value is absent or empty.
		if (m_highLevelAssoc.get("defaultTimeLimit")==null || "".equals(m_highLevelAssoc.get("defaultTimeLimit")))
			return 0;
		else
			return (new Integer((String)m_highLevelAssoc.get("defaultTimeLimit"))).intValue();
	}
	
	//----------------------------------------------------------------------------------------
	public void setTxName(String txName) throws Exception
	{
		try {
			// The same three txName checks as the constructors, all made before the field or the
			// Assoc changes.
			if (txName==null)
				throw new RepoException("Cannot assign a NULL value to the txName attribute ...");
			if (txName.equals(""))
				throw new RepoException("Cannot assign an empty value to the txName attribute ...");	
			if (txName.length()>64)
				throw new RepoException("Cannot assing a value of length exceeding 64 to the txName attribute ...");	
			
			this.txName = txName;
			
			if (m_highLevelAssoc.get("txName")!=null)
				m_highLevelAssoc.remove("txName");
			m_highLevelAssoc.append("txName",this.txName);
		} catch (Exception ee) { throw ee; }
	}
	
	
	public void setOperationTimeout(int oto) throws Exception{
		try {
			// Any int is accepted, including zero or negative values, and stored as its decimal
			// string.
			operationTimeout = oto;
			if (m_highLevelAssoc.get("operationTimeout")!=null)
				m_highLevelAssoc.remove("operationTimeout");
			m_highLevelAssoc.append("operationTimeout",(new Integer(operationTimeout)).toString());
		} catch (Exception ee) { throw ee; }
	}
	
	public void setDefaultTimeLimit(int dtl) throws Exception{
		try {
			// Like setOperationTimeout, any int is stored as its decimal string, replacing the
			// previous entry.
			defaultTimeLimit = dtl;
			if (m_highLevelAssoc.get("defaultTimeLimit")!=null)
				m_highLevelAssoc.remove("defaultTimeLimit");
			m_highLevelAssoc.append("defaultTimeLimit",(new Integer(defaultTimeLimit)).toString());
		} catch (Exception ee) { throw ee; }
	}
	
	//-----------------------------------------------------------------------------------------
	

	 public String toString() {
		String str = null;
	    str = super.toString();
	    // Appends the three transaction keys after the parent's lines. Values are read from the
	    // Assoc, so a missing key prints as "null".
	    str= str +	"txName             = "+ (String)m_highLevelAssoc.get("txName") + "\n"+
	    			"operationTimeout   = "+ (String)m_highLevelAssoc.get("operationTimeout") +"\n"+
	    			"defaultTimeLimit   = "+ (String)m_highLevelAssoc.get("defaultTimeLimit") +"\n";
	    return str;
	 }

}
