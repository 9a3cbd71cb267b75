/*
 * Represents a subscriber endpoint that adds a subject, a wire format and a listen timeout to the
 * inherited endpoint data. Each of these is kept as a string key in the inherited
 * m_highLevelAssoc. The protected constructor reads the keys from an Assoc loaded from the
 * repository, while the public constructors take them as arguments and append them. Getters read
 * the Assoc rather than the fields, and setters replace a key by removing it and then appending
 * the new value.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoSubscriberEndpoint extends RepoStandardEndpoint implements RepoInterface {
    
    private String	subject = null;
	private String	wireFormat = null;
	private int		listenTimeout;
        
	protected RepoSubscriberEndpoint(RepoClient client, String endpointName, Assoc endpointAssoc)
	throws Exception {
		super(client, endpointName, endpointAssoc);
		
		try
		{
			subject = (String) m_highLevelAssoc.get("subject");
			wireFormat = (String) m_highLevelAssoc.get("wireformat");
			
			// An absent or empty value leaves listenTimeout at 0. Any other text is parsed as an
			// int, and non-numeric text throws NumberFormatException.
			String lTime = (String) m_highLevelAssoc.get("listenTimeout");
			if (lTime != null && !lTime.equals("")) 
			{
			  listenTimeout = (new Integer(lTime)).intValue();
			}
			String oType = (String) m_highLevelAssoc.get("objectType");
		
			// The object type comes from the stored Assoc, not from a constructor argument.
			setObjectType(oType);
		}
		
		catch (Exception e) { throw e; }
		
		return;
	}
	
	public RepoSubscriberEndpoint(RepoClient client, String objectName, String objectType, String binding, String transport, String comments,
            String exposedWSDLPolicyPath, String subject, String wireFormat, int listenTimeout)
throws Exception {
    
		super (client, objectName, objectType, binding, transport, comments, exposedWSDLPolicyPath);
    
    try
    {
      this.subject = subject;
      this.wireFormat = wireFormat;
      this.listenTimeout = listenTimeout;

      // Validation runs before the subscriber keys are appended, so it sees only what the
      // superclass constructor placed in the Assoc.
      validateEndpoint();

      if (subject != null) {
      	m_highLevelAssoc.append("subject", this.subject);    
      }
      
      if (wireFormat != null) {
      	m_highLevelAssoc.append("wireformat", this.wireFormat);
      }
      
      // A timeout of 0 is not written, and getListenTimeout maps the missing key back to 0.
      if (listenTimeout != 0) {
      	m_highLevelAssoc.append("listenTimeout", (new Integer(listenTimeout)).toString());
      }
      bObjectAdded = true;
    }
    catch (Exception e) { throw e; }
}

	
	public RepoSubscriberEndpoint(RepoClient client, String endpointName, String objectType, String version, String comments, String subject)
	throws Exception {
		
		super(	client, endpointName, objectType,
				"Consumer", comments, null, 
				"/tibco/public/scalar/ae/any");
		
		try
		{
			this.subject = subject;
			if (subject != null) {
				m_highLevelAssoc.append("subject", this.subject);    
			}
			
			// Unlike the other public constructor, the subject is appended before validateEndpoint
			// runs.
			validateEndpoint();
			
			bObjectAdded = true;
		}
		
		catch (Exception e) { throw e; }  
		
		return;
	}
	
	public String toString() {
		String rc = super.toString();
		rc += "subject       = " + subject + "\n";
		rc += "wireformat    = " + wireFormat + "\n";
		rc += "listenTimeout = " + listenTimeout + "\n";
		return rc;
	}
	
	public String getSubject() {
		return (String) m_highLevelAssoc.get("subject");
	}

	public String getWireFormat() {
		return (String) m_highLevelAssoc.get("wireformat");
	}
	
	public int getListenTimeout() {
		if (m_highLevelAssoc.get("listenTimeout") == null || "".equals(m_highLevelAssoc.get("listenTimeout"))) return 0;
		// Parses the stored string, so a non-numeric value throws NumberFormatException here.
		return (new Integer((String) m_highLevelAssoc.get("listenTimeout"))).intValue();
	}
	
	public void setListenTimeout(int listenTimeout) throws Exception {
		try
		{
			this.listenTimeout = listenTimeout;
			// Any existing key is removed first so the Assoc holds a single value. Unlike the
			// constructor, a timeout of 0 is written as "0".
			if (m_highLevelAssoc.get("listenTimeout") != null) { m_highLevelAssoc.remove("listenTimeout"); }
			m_highLevelAssoc.append("listenTimeout", (new Integer(this.listenTimeout)).toString());
		}
		catch (Exception e) { throw e; }
	}

	public void setWireFormat(String wireFormat) throws Exception {
		try
		{
			this.wireFormat = wireFormat;
			if (m_highLevelAssoc.get("wireformat") != null) { m_highLevelAssoc.remove("wireformat"); }
			// Passing null clears the wire format, because the key stays removed.
			if (wireFormat != null) {
				m_highLevelAssoc.append("wireformat", wireFormat);
			}
		}
		catch (Exception e) { throw e; }		
	}

	public void setSubject(String subject) throws Exception {
		try
		{		
			// Null is rejected before any field or key is changed.
			if (subject == null) throw new RepoException("Cannot assign a NULL value to the endpoint subject ...");
			this.subject = subject;
			if (m_highLevelAssoc.get("subject") != null) { m_highLevelAssoc.remove("subject"); }
			m_highLevelAssoc.append("subject", this.subject);
		}
		catch (Exception e) { throw e; }
	}
}
