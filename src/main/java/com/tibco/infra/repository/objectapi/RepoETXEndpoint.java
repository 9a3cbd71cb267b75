/*
 * Endpoint object whose ETX settings live in the high-level association inherited from
 * RepoStandardEndpoint, mirrored in private fields. The protected constructor reads each setting
 * from an existing association. The public constructors write the non-null settings into it, run
 * validateEndpoint() and mark the object as added. Getters read the association rather than the
 * fields, and each setter updates both, so the association holds the values that are saved.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoETXEndpoint extends RepoStandardEndpoint implements RepoInterface {
	private String wireFormat;
	/**
	 * Zero means unset: it is not written to the association, and getNodeTimeout() returns 0 when
	 * the key is absent.
	 */
	private int nodeTimeout;
	private String application;
	private String domain;
	private String logManager;
	private String priority;
	private String subject;
	
	protected RepoETXEndpoint(RepoClient client, String globalName, Assoc highLevelAssoc) throws Exception {
		super(client, globalName, highLevelAssoc);
		
		this.wireFormat = null;
		this.nodeTimeout = 0;
		this.application = null;
		this.domain = null;
		this.logManager = null;
		this.priority = null;
		this.subject = null;
		
		try {
			// The key is "wireformat" in lower case, used the same way by the getter and the
			// setter.
			this.wireFormat = (String) this.m_highLevelAssoc.get("wireformat");
			this.priority = (String) this.m_highLevelAssoc.get("priority");
			this.application = (String) this.m_highLevelAssoc.get("application");
			this.domain = (String) this.m_highLevelAssoc.get("domain");
			this.logManager = (String) this.m_highLevelAssoc.get("logManager");
			this.subject = (String) this.m_highLevelAssoc.get("subject");
			
			String timeout = (String) this.m_highLevelAssoc.get("nodeTimeout");
			// For example "30" gives 30, while a missing or empty value keeps the 0 default. A
			// non-numeric value throws NumberFormatException from the Integer constructor and
			// fails construction.
			if(timeout != null && !timeout.equals(""))
				this.nodeTimeout = new Integer(timeout).intValue();
			
			// The type is copied from the association's "objectType" entry as stored.
			setObjectType((String) this.m_highLevelAssoc.get("objectType"));
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public RepoETXEndpoint(
		RepoClient client, 
		String globalName, 
		String address, 
		String nature, 
		String realmAuthority, 
		String realmCtxt, 
		String realmPrincipal, 
		String wireFormat,
		int nodeTimeout, 
		String application, 
		String domain, 
		String logManager, 
		String priority, 
		String subject
	) throws Exception {
		super(client, globalName, address, nature, realmAuthority, realmCtxt, realmPrincipal);
		
		this.wireFormat = null;
		this.nodeTimeout = 0;
		this.application = null;
		this.domain = null;
		this.logManager = null;
		this.priority = null;
		this.subject = null;
		
		try {
			this.wireFormat = wireFormat;
			this.nodeTimeout = nodeTimeout;
			this.application = application;
			this.domain = domain;
			this.logManager = logManager;
			this.priority = priority;
			this.subject = subject;
			
			// Only non-null values become entries, so a null argument leaves its key absent and
			// its getter returns null.
			if(this.wireFormat != null)
				this.m_highLevelAssoc.append("wireformat", this.wireFormat);
			if(this.subject != null)
				this.m_highLevelAssoc.append("subject", this.subject);
			// Zero is treated as unset and produces no entry; 30 is stored as the string "30".
			if(this.nodeTimeout != 0)
				this.m_highLevelAssoc.append("nodeTimeout", new Integer(this.nodeTimeout).toString());
			if(this.application != null)
				this.m_highLevelAssoc.append("application", this.application);
			if(this.domain != null)
				this.m_highLevelAssoc.append("domain", this.domain);
			if(this.logManager != null)
				this.m_highLevelAssoc.append("logManager", this.logManager);
			if(this.priority != null)
				this.m_highLevelAssoc.append("priority", this.priority);
			
			// Validation runs after all entries are appended, so it sees the complete association;
			// bObjectAdded is set only if it passes.
			validateEndpoint();
			this.bObjectAdded = true;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Shorter form that writes no wireformat, nodeTimeout or priority entries; only subject,
	 * application, domain and log manager are added when non-null.
	 */
	public RepoETXEndpoint(
		RepoClient client, 
		String globalName, 
		String address, 
		String nature, 
		String realmAuthority, 
		String realmCtxt, 
		String realmPrincipal, 
		String application, 
		String domain, 
		String logManager, 
		String subject
	) throws Exception {
		super(client, globalName, address, nature, realmAuthority, realmCtxt, realmPrincipal);
		
		this.nodeTimeout = 0;
		this.application = null;
		this.domain = null;
		this.logManager = null;
		this.priority = null;
		this.subject = null;
		
		try {
			this.application = application;
			this.domain = domain;
			this.logManager = logManager;
			this.subject = subject;
			
			if(this.subject != null)
				this.m_highLevelAssoc.append("subject", this.subject);
			if(this.application != null)
				this.m_highLevelAssoc.append("application", this.application);
			if(this.domain != null)
				this.m_highLevelAssoc.append("domain", this.domain);
			if(this.logManager != null)
				this.m_highLevelAssoc.append("logManager", this.logManager);
			
			validateEndpoint();
			this.bObjectAdded = true;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public String toString() {
		String toString = null;
		
		toString +=	"wireformat   = " + this.wireFormat + "\n" +
					"application  = " + this.application + "\n" +
					"domain       = " + this.domain + "\n" +
					"subject      = " + this.subject + "\n" +
					"logManager   = " + this.logManager + "\n" +
					"priority     = " + this.priority + "\n" + 
					"nodeTimeout  = " + this.nodeTimeout + "\n";
                           
		return toString;
	}
	
	public String getWireFormat() { return (String) this.m_highLevelAssoc.get("wireformat"); }
	/**
	 * Parses the stored string on every call: "45" gives 45, and a missing or empty entry gives 0.
	 */
	public int getNodeTimeout() {
		if(this.m_highLevelAssoc.get("nodeTimeout") == null || "".equals(this.m_highLevelAssoc.get("nodeTimeout")))
			return 0;
		
		return new Integer((String) this.m_highLevelAssoc.get("nodeTimeout")).intValue(); 
	}
	public String getApplication() { return (String) this.m_highLevelAssoc.get("application"); }
	public String getLogManager() { return (String) this.m_highLevelAssoc.get("logManager"); }
	public String getDomain() { return (String) this.m_highLevelAssoc.get("domain"); }
	public String getSubject() { return (String) this.m_highLevelAssoc.get("subject"); }
	public String getPriority() { return (String) this.m_highLevelAssoc.get("priority"); }
	
	/**
	 * Subject, log manager, domain and application reject null; wire format and priority accept it
	 * and clear the entry instead.
	 */
	public void setSubject(String subject) throws Exception {
		try {
			if(subject == null)
				throw new RepoException("Cannot assign a NULL value to the endpoint subject ...");
			
			this.subject = subject;
			// Any old entry is removed before appending, so the key carries only the new value.
			if(this.m_highLevelAssoc.get("subject") != null)
				this.m_highLevelAssoc.remove("subject");
			this.m_highLevelAssoc.append("subject", this.subject);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setLogManager(String logManager) throws Exception {
		try {
			if(logManager == null)
				throw new RepoException("Cannot assign a NULL value to the endpoint log manager ...");
			
			this.logManager = logManager;
			if(this.m_highLevelAssoc.get("logManager") != null)
				this.m_highLevelAssoc.remove("logManager");
			this.m_highLevelAssoc.append("logManager", this.logManager);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Any earlier entry is removed first; zero then returns early, leaving the key absent so
	 * getNodeTimeout() reports 0.
	 */
	public void setNodeTimeout(int nodeTimeout) throws Exception {
		try {
			this.nodeTimeout = nodeTimeout;
			
			if(this.m_highLevelAssoc.get("nodeTimeout") != null)
				this.m_highLevelAssoc.remove("nodeTimeout");
			
			if(nodeTimeout == 0)
				return;
			
			this.m_highLevelAssoc.append("nodeTimeout", new Integer(this.nodeTimeout).toString());
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setDomain(String domain) throws Exception {
		try {
			if(domain == null)
				throw new RepoException("Cannot assign a NULL value to the endpoint domain ...");
			
			this.domain = domain;
			if(this.m_highLevelAssoc.get("domain") != null)
				this.m_highLevelAssoc.remove("domain");
			this.m_highLevelAssoc.append("domain", this.domain);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setApplication(String application) throws Exception {
		try {
			if(application == null)
				throw new RepoException("Cannot assign a NULL value to the endpoint application ...");
			
			this.application = application;
			if(this.m_highLevelAssoc.get("application") != null)
				this.m_highLevelAssoc.remove("application");
			this.m_highLevelAssoc.append("application", this.application);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Null clears the entry and leaves it absent rather than throwing.
	 */
	public void setWireFormat(String wireFormat) throws Exception {
		try {
			this.wireFormat = wireFormat;
			if(this.m_highLevelAssoc.get("wireformat") != null)
				this.m_highLevelAssoc.remove("wireformat");
			if(this.wireFormat != null)
				this.m_highLevelAssoc.append("wireformat", this.wireFormat);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setPriority(String priority) throws Exception {
		try {
			this.priority = priority;
			if(this.m_highLevelAssoc.get("priority") != null)
				this.m_highLevelAssoc.remove("priority");
			if(this.priority != null)
				this.m_highLevelAssoc.append("priority", this.priority);
		}
		catch(Exception e) {
			throw e;
		}
	}
}
