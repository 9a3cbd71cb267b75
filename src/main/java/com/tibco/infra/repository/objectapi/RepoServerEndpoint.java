package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/**
The server endpoint of an association, holding a subject.
*/

public class RepoServerEndpoint extends RepoStandardEndpoint implements RepoInterface {

	//Private data variables
	private String   subject = null;

	/**
	Constructor: RepoServerEndpoint().
	*/
	protected RepoServerEndpoint(RepoClient client, String name, Assoc associationEndpointAssoc) throws Exception{
		super(client, name, associationEndpointAssoc);

		try{
			// Reads the subject from the high-level Assoc that the base constructor prepared. The
			// object type comes from that Assoc rather than from a fixed value.
			subject = (String) m_highLevelAssoc.get("subject");
			setObjectType((String)m_highLevelAssoc.get("objectType"));
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Constructor: RepoServerEndpoint().
	Used to create a new endpoint in the directory and prepopulate it with data
	*/
	public RepoServerEndpoint(RepoClient client, String Name, String objectType,String endPointType,String domain, String classGuid, String machine,String subject)throws Exception{
		super(client, Name, objectType, endPointType,domain, classGuid, machine);
		try{
			
			this.subject = subject;

			// A null subject is left out of the Assoc, so getSubject() returns null until
			// setSubject is called.
			if(this.subject != null) {
				m_highLevelAssoc.append("subject", this.subject);
			}
			bObjectAdded = true;
		}catch(Exception e) {
			throw e;
		}
	}

/**
	Constructor: RepoServerEndpoint().
	Used to create a new endpoint in the directory and prepopulate it with data
*/
	public RepoServerEndpoint(RepoClient client, String Name, String objectType,String domain, String classGuid, String subject)throws Exception{
		// The endpoint type is fixed to "Server" and the machine is passed as null.
		super(client, Name, objectType, "Server" ,domain, classGuid, null);
		try{
			this.subject = subject;
			if(this.subject != null) {
				m_highLevelAssoc.append("subject", this.subject);
			}
			bObjectAdded = true;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * This prints the cached field, which can differ from getSubject() if the Assoc is changed
	 * through other paths.
	 */
	public String toString() {
		String returnString = super.toString();
		returnString = returnString
					 + "subject       = " + subject + "\n";

		return returnString;
	}

	/**
	Gets this endpoint's subject
	*/
	public String getSubject(){
		return (String) m_highLevelAssoc.get("subject");
	}


	/**
	Sets this endpoint's subject
	*/
	public void setSubject(String subject) throws Exception{

		try{
			if(subject == null){
				throw( new RepoException("Cannot assign a NULL value to the endpoint subject ..."));
			}
			this.subject = subject;
			// The existing entry is removed first because append would otherwise add a second
			// "subject" value.
			if(m_highLevelAssoc.get("subject") != null) {
				m_highLevelAssoc.remove("subject");
			}

			m_highLevelAssoc.append("subject", this.subject);
		}catch(Exception e){
		 throw e;
		}
	}

}
