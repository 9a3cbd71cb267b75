/*
 * Describes a client-side endpoint that adds an invocation timeout to the standard endpoint data
 * kept in the inherited m_highLevelAssoc, where the timeout is stored as a decimal string under
 * "invocationTimeout". The protected constructor parses it from an existing Assoc, the public ones
 * build new endpoints and set bObjectAdded, and getInvocationTimeout reads the Assoc rather than
 * the cached field.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;

public class RepoClientEndpoint extends RepoStandardEndpoint implements
	RepoInterface {
    // High level attributes
    private int invocationTimeout;

    // Retrieve the object from the repository
    protected RepoClientEndpoint(RepoClient repoClient, String name,
	    Assoc SOid) throws Exception {
	super(repoClient, name, SOid);
	try {
	    // Get certain object attributes
	    String invTmout = (String) m_highLevelAssoc
		    .get("invocationTimeout");
	    // A missing or empty value leaves the timeout at 0; a non-numeric string throws
	    // NumberFormatException.
	    if (invTmout != null && !invTmout.equals(""))
		this.invocationTimeout = new Integer(invTmout);
	    setObjectType((String) m_highLevelAssoc.get("objectType"));
	} catch (Exception e) {
	    throw e;
	}
    }

    // Create the RepoObject from scratch
    public RepoClientEndpoint(RepoClient repoClient, String endpointName,
	    String providerType, String protocol, String hostName, String path,
	    String messageEncoding, int invocationTimeout) throws Exception {
	super(repoClient, endpointName, providerType, protocol,
		hostName, path, messageEncoding);
	try {
	    this.invocationTimeout = invocationTimeout;
	    // Zero is not written, so a new endpoint without a timeout has no pair, and the getter
	    // returns 0 for it.
	    if (this.invocationTimeout != 0) {
		m_highLevelAssoc.append("invocationTimeout", new Integer(
			this.invocationTimeout).toString());
	    }
	    bObjectAdded = true;
	} catch (Exception e) {
	    throw e;
	}
    }

    // Create the RepoObject from scratch
    public RepoClientEndpoint(RepoClient repoClient, String endpointName,
	    String providerType, String hostName, String messageEncoding)
	    throws Exception {
	// The protocol is fixed to "Client" and the path is null.
	super(repoClient, endpointName, providerType, "Client", hostName,
		null, messageEncoding);
	try {
	    bObjectAdded = true;
	} catch (Exception e) {
	    throw e;
	}
    }

    @Override
    public String toString() {
	String output = super.toString();
	output += "invocationTimeout = " + this.invocationTimeout + "\n";
	return output;
    }

    // Get/Set methods for attribute/property
    public int getInvocationTimeout() {
	if (m_highLevelAssoc.get("invocationTimeout") == null || "".equals(m_highLevelAssoc.get("invocationTimeout")))
	    return 0;
	else
	    return new Integer((String) m_highLevelAssoc
		    .get("invocationTimeout")).intValue();
    }

    public void setInvocationTimeout(int invocationTimeout) throws Exception {
	try {
	    this.invocationTimeout = invocationTimeout;
	    // Unlike the constructor, this always writes the value, so setting 0 stores "0".
	    if (m_highLevelAssoc.get("invocationTimeout") != null)
		m_highLevelAssoc.remove("invocationTimeout");
	    m_highLevelAssoc.append("invocationTimeout", new Integer(
		    this.invocationTimeout).toString());
	} catch (Exception e) {
	    throw e;
	}
    }
}
