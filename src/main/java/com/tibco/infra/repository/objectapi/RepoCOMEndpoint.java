/*
 * Extends the standard endpoint with two required COM identifiers, a class ID and an interface ID.
 * Both are kept in fields and as comClassID and comIID members of the inherited high-level Assoc.
 * The protected constructor reads them after the superclass has wrapped an existing Assoc. The
 * public constructor lets the superclass build the common members, then checks and appends the two
 * identifiers. Getters read the Assoc members, while toString prints the cached fields.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/**
 * Supplies definitions for the CORE COMEndpoint object.

 */
public class RepoCOMEndpoint extends RepoStandardEndpoint implements RepoInterface {

    private String comClassId = null;
    private String comIid = null;

    /**
     * Primary constructor used to wrap the
     * return value of a CORE get object call.
     */
    protected RepoCOMEndpoint(RepoClient client, String name, Assoc assoc) throws Exception {
        // The values are read from the inherited m_highLevelAssoc, not from the assoc argument, so
        // the superclass constructor has to run first.
        super(client, name, assoc);
        try {
            comClassId = (String) m_highLevelAssoc.get("comClassID");
            comIid = (String) m_highLevelAssoc.get("comIID");
            setObjectType((String) m_highLevelAssoc.get("objectType"));

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Constructor for object creation.
     * Simply caches a High level Assoc to be passed to a successful object creation
     */
    public RepoCOMEndpoint(RepoClient client, String endpointName, String endpointType, String projectRef, String description, String packageRef, String repoType, String comClassId, String comIID) throws Exception {
        super(client, endpointName, endpointType, projectRef, description, packageRef, repoType);
        try {
            this.comClassId = comClassId;
            this.comIid = comIID;
            // Each ID is rejected when null or empty before it is appended, and bObjectAdded is
            // set only after both identifiers have passed and been appended.
            if (this.comClassId == null)
                throw new RepoExceptionObject("Endpoint " + endpointName + " cannot have a NULL comClassID attribute");
            if (this.comClassId.equals(""))
                throw new RepoExceptionObject("Endpoint " + endpointName + " cannot have an empty comClassID attribute");
            if (this.comClassId != null)
                m_highLevelAssoc.append("comClassID", this.comClassId);

            if (this.comIid == null)
                throw new RepoExceptionObject("Endpoint " + endpointName + " cannot have a NULL comIID attribute");
            if (this.comIid.equals(""))
                throw new RepoExceptionObject("Endpoint " + endpointName + " cannot have an empty comIID attribute");
            if (this.comIid != null)
                m_highLevelAssoc.append("comIID", this.comIid);
            bObjectAdded = true;
        } catch (Exception e) {
            throw e;
        }
    }

    //**************************************************************
    // Inspection/Validation Methods
    //***************************************************************
    @Override
    public String toString() {
        String tmp = super.toString();

        tmp = tmp + "comClassID = " + comClassId + "\n";
        tmp = tmp + "comIID     = " + comIid + "\n";
        return tmp;
    }

    //**********************************************************
    // PUBLIC: GETTERS/SETTERS for the COM endpoint attributes
    //**********************************************************

    /*
     *  Return comClassId String
     */
    public String getcomClassID() {
        // Reads the Assoc member rather than the cached field, so the result can differ from
        // toString if the Assoc was changed directly.
        return (String) m_highLevelAssoc.get("comClassID");
    }

    /*
     *  Return comIID String
     */
    public String getcomIID() {
        return (String) m_highLevelAssoc.get("comIID");
    }

    /*
     *  Set comClassID Attribute
     */
    public void setComClassID(String comClassId) throws Exception {
        // Null and empty values are refused with RepoException before anything changes. Otherwise
        // the old member is removed and the new one appended, so the value is replaced rather than
        // added next to the old one. setComIID follows the same steps.
        try {
            if (comClassId == null)
                throw new RepoException("Cannot assign a NULL value to the comClassID attribute ...");
            if (comClassId.equals(""))
                throw new RepoException("Cannot assign an empty value to the comClassID attribute ...");
            this.comClassId = comClassId;
            if (m_highLevelAssoc.get("comClassID") != null)
                m_highLevelAssoc.remove("comClassID");
            m_highLevelAssoc.append("comClassID", this.comClassId);
        } catch (Exception e) {
            throw e;
        }
    }

    /*
     *  Set comIID Attribute
     */
    public void setComIID(String comIID) throws Exception {
        try {
            if (comIID == null)
                throw new RepoException("Cannot assign a NULL value to the comIID attribute ...");
            if (comIID.equals(""))
                throw new RepoException("Cannot assign an empty value to the comIID attribute ...");
            this.comIid = comIID;
            if (m_highLevelAssoc.get("comIID") != null)
                m_highLevelAssoc.remove("comIID");
            m_highLevelAssoc.append("comIID", this.comIid);
        } catch (Exception e) {
            throw e;
        }
    }


}//End Class RepoCOMEndpoint
