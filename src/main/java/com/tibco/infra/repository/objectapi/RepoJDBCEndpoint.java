/*
 * Models a JDBC endpoint on top of the shared endpoint base, adding one required driverClass
 * attribute stored in the inherited m_highLevelAssoc. The protected constructor reads driverClass
 * and objectType from an Assoc that the base constructor has loaded. The two public constructors
 * validate driverClass and append it for a new endpoint, and the shorter one fixes the transport
 * to Client with no protocol. The setter keeps the field and the Assoc in step, with
 * getdriverClass reading the Assoc and toString reading the field.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/**********************************************************************
 * RepoJDBCEndpoint class
 * purpose:
 *		Class for a JDBC Endpoint object.
 **********************************************************************/

public class RepoJDBCEndpoint extends RepoStandardEndpoint implements RepoInterface {

    /**
     * Mirror of the driverClass entry in m_highLevelAssoc; null after loading if the Assoc has no
     * such entry.
     */
    private String driverClass;

    // Contruct a Repository RepoObject object  for an endpoint based on a Repository object

    protected RepoJDBCEndpoint(RepoClient r, String pathname, Assoc object)
    throws Exception
    {
        // The lines below read m_highLevelAssoc straight after this call, so they rely on the base
        // constructor having filled it from object.
        super(r, pathname, object);

        try {
            driverClass	 = (String)m_highLevelAssoc.get("driverClass");

            // The object type comes from the Assoc's own objectType entry.
            setObjectType((String)m_highLevelAssoc.get("objectType"));
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Contruct a Repository RepoObject object for an endpoint for addition into the Repository

    public RepoJDBCEndpoint(RepoClient r, String pathname, String objectType, String transport, String host, String protocol, String protocolInfo, String driverClass)
    throws Exception
    {
        super(r, pathname, objectType, transport, host, protocol, protocolInfo);

        try {
            this.driverClass = driverClass;
            if (this.driverClass == null) {
                // A missing driver class throws RepoExceptionObject naming the pathname, so the
                // endpoint is never flagged as added.
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have a NULL driverClass attribute");
            }
            if (this.driverClass.equals("")) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have an empty driverClass attribute");
            }
            if (this.driverClass != null) { m_highLevelAssoc.append("driverClass", this.driverClass); }

            bObjectAdded = true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Contruct a Repository RepoObject object for a JDBC client endpoint for addition into the Repository

    public RepoJDBCEndpoint(RepoClient r, String pathname, String objectType, String host, String protocolInfo, String driverClass)
    throws Exception
    {
        // Client shortcut: transport is Client and protocol null, the other values pass through,
        // and driverClass gets the same checks as in the full constructor.
        super(r, pathname, objectType, "Client", host, null, protocolInfo);

        try {
            this.driverClass = driverClass;
            if (this.driverClass == null) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have a NULL driverClass attribute");
            }
            if (this.driverClass.equals("")) {
                throw new RepoExceptionObject("Endpoint "+pathname+" cannot have an empty driverClass attribute");
            }
            if (this.driverClass != null) { m_highLevelAssoc.append("driverClass", this.driverClass); }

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

        // Prints the field, which matches the Assoc as long as changes go through setDriverClass.
        ret +=	"driverClass = " + driverClass + "\n";

        return ret;

    }

    //****************************************************
    // Getter methods
    //****************************************************

    // returns a driverClass
    public String getdriverClass()
    {
        return (String)m_highLevelAssoc.get("driverClass");
    }

    //****************************************************
    // Setter methods
    //****************************************************

    // sets the JDBC driverClass
    public void setDriverClass(String driverClass)
    throws Exception
    {
        try {
            if (driverClass == null) {
                // Throws RepoException rather than the RepoExceptionObject used by the
                // constructors, and leaves both field and Assoc unchanged on failure.
                throw new RepoException("Cannot assign a NULL value to the driverClass attribute ...");
            }
            if (driverClass.equals("")) {
                throw new RepoException("Cannot assign an empty value to the driverClass attribute ...");
            }
            this.driverClass = driverClass;

            // The old entry is removed only when present, then the new driver class is appended.
            if (m_highLevelAssoc.get("driverClass") != null) { m_highLevelAssoc.remove("driverClass"); }
            m_highLevelAssoc.append("driverClass", this.driverClass);
        } catch (Exception ex) {
            throw ex;
        }
    }

}
