/*
 * Models a CORBA ORB endpoint on the shared endpoint base, adding an integer invocationTimeout and
 * a required irEntry, both stored as strings in the inherited m_highLevelAssoc. Loading parses the
 * timeout text back to an int and reads irEntry and objectType from the Assoc. The full adding
 * constructor stores a non-zero timeout and a validated irEntry, while the client form stores only
 * irEntry, with transport Client and no protocol. Getters read the Assoc and treat a missing or
 * empty timeout as 0, while toString prints the fields.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/**********************************************************************
 * RepoORBEndpoint class
 * purpose:
 *		Class for an CORBA ORB Endpoint object.
 **********************************************************************/

public class RepoORBEndpoint extends RepoStandardEndpoint implements RepoInterface {

    /**
     * Stays 0 when the Assoc has no usable timeout text or when the client constructor is used.
     */
    private int invocationTimeout;
    private String irEntry = null;

    // Contruct a Repository RepoObject object  for an endpoint based on a Repository object

    protected RepoORBEndpoint(RepoClient r, String pathname, Assoc object)
    throws Exception
    {
        super(r, pathname, object);

        try {
            String value;

            value 	= (String)m_highLevelAssoc.get("invocationTimeout");
            // Empty or missing text leaves the timeout at 0; otherwise text such as "30" becomes
            // 30, and non-numeric text throws NumberFormatException, which is rethrown.
            if (value != null && !value.equals("")) { invocationTimeout = Integer.valueOf(value).intValue(); }

            irEntry	= (String)m_highLevelAssoc.get("irEntry");

            setObjectType((String)m_highLevelAssoc.get("objectType"));
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Contruct a Repository RepoObject object for an endpoint for addition into the Repository

    public RepoORBEndpoint(RepoClient r, String pathname, String objectType, String transport, String host, String protocol, String protocolInfo, int invocationTimeout, String irEntry)
    throws Exception
    {
        super(r, pathname, objectType, transport, host, protocol, protocolInfo);

        try {
            this.invocationTimeout = invocationTimeout;
            // A timeout of 0 is not stored at all, which getInvocationTimeout reads back as 0; any
            // other value is stored as decimal text, e.g. 45 as "45".
            if (this.invocationTimeout != 0) { m_highLevelAssoc.append("invocationTimeout", new Integer(this.invocationTimeout).toString()); }

            this.irEntry = irEntry;
            if (this.irEntry == null) {
                // irEntry must be non-null and non-empty, otherwise RepoExceptionObject naming the
                // pathname is thrown and bObjectAdded is never set.
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have a NULL irEntry attribute");
            }
            if (this.irEntry.equals("")) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have an empty irEntry attribute");
            }
            if (this.irEntry != null) { m_highLevelAssoc.append("irEntry", this.irEntry); }

            bObjectAdded = true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Contruct a Repository RepoObject object for a ORB client endpoint for addition into the Repository

    public RepoORBEndpoint(RepoClient r, String pathname, String objectType, String host, String protocolInfo, String irEntry)
    throws Exception
    {
        // Client form: transport Client, protocol null and no timeout entry, so
        // getInvocationTimeout returns 0.
        super(r, pathname, objectType, "Client", host, null, protocolInfo);

        try {
            this.irEntry = irEntry;
            if (this.irEntry == null) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have a NULL irEntry attribute");
            }
            if (this.irEntry.equals("")) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have an empty irEntry attribute");
            }
            if (this.irEntry != null) { m_highLevelAssoc.append("irEntry", this.irEntry); }

            bObjectAdded = true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //***** PUBLIC METHODS *****

    // returns a string representation of the object
    public String toString()
    {
        String ret;

        ret = super.toString();

        // Prints the fields, not the Assoc entries.
        ret +=	"invocationTimeout = " + invocationTimeout + "\n" +
                "irEntry           = " + irEntry + "\n";

        return ret;
    }

    //****************************************************
    // Getter methods
    //****************************************************

    // returns a irEntry
    public String getIrEntry()
    {
        return (String)m_highLevelAssoc.get("irEntry");
    }

    // returns an invocation timeout
    public int getInvocationTimeout()
    {
        // A missing or empty entry yields 0, matching how the constructor skips storing 0;
        // otherwise the stored text is parsed, and non-numeric text throws NumberFormatException.
        if (m_highLevelAssoc.get("invocationTimeout") == null || "".equals(m_highLevelAssoc.get("invocationTimeout"))) { return 0; }
        else { return Integer.valueOf((String)m_highLevelAssoc.get("invocationTimeout")).intValue(); }
    }

    //****************************************************
    // Setter methods
    //****************************************************

    // sets the CORBA invocationTimeout
    public void setInvocationTimeout(int invocationTimeout)
    throws Exception
    {
        try {
            // Unlike the constructor, this always stores the value, so 0 is written as "0"; there
            // is no range check, so negative values are stored too.
            this.invocationTimeout = invocationTimeout;
            if (m_highLevelAssoc.get("invocationTimeout") != null) { m_highLevelAssoc.remove("invocationTimeout"); }
            m_highLevelAssoc.append("invocationTimeout", new Integer(this.invocationTimeout).toString());
        } catch (Exception ex) {
            throw ex;
        }
    }

    // sets the CORBA irEntry
    public void setIrEntry(String irEntry)
    throws Exception
    {
        try {
            if (irEntry == null) {
                // Null or empty values raise RepoException before the field or the Assoc change.
                throw new RepoException("Cannot assign a NULL value to the irEntry attribute ...");
            }
            if (irEntry.equals("")) {
                throw new RepoException("Cannot assign an empty value to the irEntry attribute ...");
            }
            this.irEntry = irEntry;

            // The old entry is removed only when present, then the new irEntry is appended.
            if (m_highLevelAssoc.get("irEntry") != null) { m_highLevelAssoc.remove("irEntry"); }
            m_highLevelAssoc.append("irEntry", this.irEntry);
        } catch (Exception ex) {
            throw ex;
        }
    }

}
