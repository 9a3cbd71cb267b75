/*
 * RV session object extended with ETX settings: rvSession and the trace file, id, level and
 * modules. These are stored as entries in the inherited high-level association and mirrored in
 * fields. The protected constructor rebuilds the fields from an existing association; the public
 * constructors append the non-null values, set the object type and call validate(). Getters read
 * the association, setters update both it and the fields, and toString appends the field values to
 * the parent's text.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoETXSession extends RepoRvSession {
	private String rvSession;
	private String traceFile;
	private String traceId;
	private String traceLevel;
	private String traceModules;
	
	/**
	 * Whatever type the stored association carries, this constructor sets it to "session.ETX".
	 */
	protected RepoETXSession(RepoClient client, String globalName, Assoc highLevelAssoc) throws Exception {
		super(client, globalName, highLevelAssoc);
		
		this.rvSession = null;
		this.traceFile = null;
		this.traceId = null;
		this.traceLevel = null;
		this.traceModules = null;
		
		try {
			this.rvSession = (String) this.m_highLevelAssoc.get("rvSession");
			this.traceFile = (String) this.m_highLevelAssoc.get("traceFile");
			this.traceLevel = (String) this.m_highLevelAssoc.get("traceLevel");
			this.traceId = (String) this.m_highLevelAssoc.get("traceId");
			this.traceModules = (String) this.m_highLevelAssoc.get("traceModules");
			
			setObjectType("session.ETX");
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public RepoETXSession(
		RepoClient client, 
		String globalName, 
		String secondSubject, 
		String nature, 
		String realmAuthority, 
		String realmCtxt, 
		String realmPrincipal, 
		String startupOrder,
		String rvSession, 
		String traceFile,
		String traceLevel, 
		String traceId,
		String traceModules
	) throws Exception {
		super(client, globalName, secondSubject, nature, realmAuthority, realmCtxt, realmPrincipal, startupOrder);
		
		this.rvSession = null;
		this.traceFile = null;
		this.traceId = null;
		this.traceLevel = null;
		this.traceModules = null;
		
		try {
			this.rvSession = rvSession;
			this.traceFile = traceFile;
			this.traceId = traceId;
			this.traceLevel = traceLevel;
			this.traceModules = traceModules;
			
			// Null arguments produce no entry, so their getters return null.
			if(this.rvSession != null)
				this.m_highLevelAssoc.append("rvSession", this.rvSession);
			if(this.traceFile != null)
				this.m_highLevelAssoc.append("traceFile", this.traceFile);
			if(this.traceId != null)
				this.m_highLevelAssoc.append("traceId", this.traceId);
			if(this.traceLevel != null)
				this.m_highLevelAssoc.append("traceLevel", this.traceLevel);
			if(this.traceModules != null)
				this.m_highLevelAssoc.append("traceModules", this.traceModules);
			
			// The type is set after the entries are appended and before validate() runs.
			setObjectType("session.ETX");
			
			validate();
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Short form that writes only rvSession; the trace entries stay absent and the type is set to
	 * "session.RVCM".
	 */
	public RepoETXSession(
		RepoClient client, 
		String globalName, 
		String secondSubject, 
		String rvSession
	) throws Exception {
		super(client, globalName, secondSubject);
		
		// The trace fields keep Java's default null in this constructor.
		this.rvSession = null;
		
		try {
			this.rvSession = rvSession;
			
			if(this.rvSession != null)
				this.m_highLevelAssoc.append("rvSession", this.rvSession);
			
			setObjectType("session.RVCM");
			
			validate();
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public String getRvSession() { return (String) this.m_highLevelAssoc.get("rvSession"); }
	public String getTraceFile() { return (String) this.m_highLevelAssoc.get("traceFile"); }
	public String getTraceId() { return (String) this.m_highLevelAssoc.get("traceId"); }
	public String getTraceLevel() { return (String) this.m_highLevelAssoc.get("traceLevel"); }
	public String getTraceModules() { return (String) this.m_highLevelAssoc.get("traceModules"); }
	
	/**
	 * rvSession is the only setter here that rejects null; the trace setters accept it and clear
	 * the entry.
	 */
	public void setRvSession(String rvSession) throws Exception {
		try {
			if(rvSession == null)
				throw new RepoException("Cannot assign a NULL value to the ETX session rvSession ...");
			
			this.rvSession = rvSession;
			// Removing any old entry first leaves a single value under the key after the append.
			if(this.m_highLevelAssoc.get("rvSession") != null)
				this.m_highLevelAssoc.remove("rvSession");
			this.m_highLevelAssoc.append("rvSession", this.rvSession);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Null removes the entry and leaves the field null.
	 */
	public void setTraceFile(String traceFile) throws Exception {
		try {
			this.traceFile = traceFile;
			if(this.m_highLevelAssoc.get("traceFile") != null)
				this.m_highLevelAssoc.remove("traceFile");
			if(this.traceFile != null)
				this.m_highLevelAssoc.append("traceFile", this.traceFile);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setTraceId(String traceId) throws Exception {
		try {
			this.traceId = traceId;
			if(this.m_highLevelAssoc.get("traceId") != null)
				this.m_highLevelAssoc.remove("traceId");
			if(this.traceId != null)
				this.m_highLevelAssoc.append("traceId", this.traceId);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setTraceLevel(String traceLevel) throws Exception {
		try {
			this.traceLevel = traceLevel;
			if(this.m_highLevelAssoc.get("traceLevel") != null)
				this.m_highLevelAssoc.remove("traceLevel");
			if(this.traceLevel != null)
				this.m_highLevelAssoc.append("traceLevel", this.traceLevel);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public void setTraceModules(String traceModules) throws Exception {
		try {
			this.traceModules = traceModules;
			if(this.m_highLevelAssoc.get("traceModules") != null)
				this.m_highLevelAssoc.remove("traceModules");
			if(this.traceModules != null)
				this.m_highLevelAssoc.append("traceModules", this.traceModules);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Prints the fields rather than the association; in this class both are set together by the
	 * constructors and by each setter.
	 */
	public String toString() {
		String toString = super.toString();
		
		toString +=	"rvSession          = " + this.rvSession + "\n" +
					"traceFile          = " + this.traceFile + "\n" +
					"traceId            = " + this.traceId + "\n" +
					"traceLevel         = " + this.traceLevel + "\n" +
					"traceModules       = " + this.traceModules + "\n";
							
		return toString;
	}
}
