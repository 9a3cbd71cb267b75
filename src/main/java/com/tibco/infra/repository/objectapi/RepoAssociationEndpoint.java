/*
 * Wraps one endpoint of a repository association as a name/value Assoc. The rolename, endpoint
 * type, class, multiplicities and navigable flag are kept both in fields and as members of that
 * Assoc. The protected constructor reads these values out of an Assoc the caller hands in. The two
 * public constructors first check their arguments against the repository through
 * validateAssociationEndpoint and only then build a fresh Assoc. Setters change a field and its
 * matching Assoc member together, while the key-field and extended-property methods work only on
 * the Assoc.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Models an association endpoint reference object of a CORE association object.
 *
 */
public final class RepoAssociationEndpoint {

    /**
     * Holds the endpoint's members as name/value pairs. Key fields and extended properties live
     * only here, with no field copy, and the property methods may replace this reference with the
     * Assoc their helper returns.
     */
    private Assoc assoc = null;           // High level CORE association - this provides methods to access members
    // and extended attributes
    private RepoClient client = null;  // Hold current RepoClient
    private String ownerAssociation = null;      // Owner association name
    private String roleName = null;
    private String endpointType = null; //containment | constraint_ref | reference
    /**
     * Zero means the member was absent when an existing Assoc was wrapped; validation and the
     * setters refuse zero for a new or changed value.
     */
    private int minMultiplicity;
    private int maxMultiplicity;
    private boolean navigable = false;
    /**
     * Starts as an empty GlobalName so toString and getEndpointClass have an object to work with;
     * every constructor either replaces it or throws.
     */
    private GlobalName endpointClass = new GlobalName();

    /* Constructors */


    protected
    RepoAssociationEndpoint(RepoClient client, String ownerAssociation, Assoc assoc) throws Exception {
        // Exceptions from the Assoc lookups and casts reach the caller unchanged, because the
        // catch only rethrows; for example, a ClassCastException is thrown when rolename is not a
        // String.
        try {
            //Wrap an existing association endpoint assoc
            this.assoc = new Assoc();
            this.assoc = assoc;
            this.client = client;
            this.ownerAssociation = ownerAssociation;

            roleName = (String) this.assoc.get("rolename");
            endpointType = (String) this.assoc.get("endpointType");
            // The class member must already be a GlobalName. A String value or a missing member
            // (null fails instanceof) is rejected with a RepoExceptionObject, so wrapping never
            // yields an endpoint without a class reference.
            Object tmp = this.assoc.get("class");
            if (tmp instanceof java.lang.String) {
                throw new RepoExceptionObject("Association Endpoint does not have a valid class reference ...");
            } else if (tmp instanceof GlobalName) {
                endpointClass = (GlobalName) tmp;
            } else {
                throw new RepoExceptionObject("AssociationEndpoint has an empty member Type reference ...");
            }
            // Multiplicities are stored as decimal strings: "5" gives 5, and a missing or empty
            // member becomes 0. Text such as "abc" fails in the Integer conversion with a
            // NumberFormatException.
            String tmpMin = (String) this.assoc.get("minMultiplicity");
            if ((tmpMin != null) && (!tmpMin.equals("")))
                minMultiplicity = new Integer(tmpMin).intValue();
            else
                minMultiplicity = 0;

            String tmpMax = (String) this.assoc.get("maxMultiplicity");
            if ((tmpMax != null) && (!tmpMax.equals("")))
                maxMultiplicity = new Integer(tmpMax).intValue();
            else
                maxMultiplicity = 0;

            // Only the exact string "true" gives true, so "TRUE" or "yes" give false; an absent
            // member defaults to navigable.
            String isNavigable = (String) this.assoc.get("isNavigable");
            if (isNavigable != null) {
                if (isNavigable.equals("true"))
                    navigable = true;
                else
                    navigable = false;
            } else
                navigable = true;

        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Constructor for object creation.
     * Simply caches a High level Assoc to be passed to a successful object creation
     */
    public RepoAssociationEndpoint(RepoClient client, String roleName,
                                   String ownerAssociation, String endpointType, String endpointClass,
                                   int minMultiplicity, int maxMultiplicity, boolean navigable,
                                   Vector keyFields, Hashtable properties
    ) throws Exception {
        // Fields are assigned first because validateAssociationEndpoint reads them, including a
        // repository lookup of the class. The Assoc is filled only after validation passes, so a
        // rejected argument throws before any member is appended.
        try {
            assoc = new Assoc();
            this.roleName = roleName;
            this.client = client;
            this.ownerAssociation = ownerAssociation;

            this.endpointType = endpointType;
            // A null class is rejected here, ahead of validation, because the GlobalName is built
            // from this string.
            if (endpointClass == null) {
                throw new RepoExceptionObject("Association Endpoint " + roleName + " cannot have a NULL endpoint class");
            } else
                this.endpointClass = new GlobalName(endpointClass);
            this.minMultiplicity = minMultiplicity;
            this.maxMultiplicity = maxMultiplicity;
            this.navigable = navigable;

            validateAssociationEndpoint();

            if (roleName != null)
                assoc.append("rolename", this.roleName);
            if (endpointType != null)
                assoc.append("endpointType", this.endpointType);
            if (endpointClass != null)
                assoc.append("class", this.endpointClass);
            if (minMultiplicity != 0)
                assoc.append("minMultiplicity", (new Integer(this.minMultiplicity)).toString());
            if (maxMultiplicity != 0)
                assoc.append("maxMultiplicity", (new Integer(this.maxMultiplicity)).toString());
            // isNavigable is always written explicitly as true or false, unlike in the shorter
            // constructor, which leaves it out.
            if (navigable == true)
                assoc.append("isNavigable", "true");
            else
                assoc.append("isNavigable", "false");

            //Add extended properties
            if (properties != null) {
                // Each property becomes a nested Assoc with name and value members, appended under
                // the repeated member name extendedProperties. Keys and values must be Strings or
                // the cast throws. Hashtable key order is unspecified, so the nested entries may
                // come out in any order.
                Enumeration enProperties = properties.keys();
                while (enProperties.hasMoreElements()) {
                    String tmpProp = (String) enProperties.nextElement();
                    String tmpValue = (String) properties.get(tmpProp);
                    Assoc tmpAssoc = new Assoc();
                    tmpAssoc.append("name", tmpProp);
                    tmpAssoc.append("value", tmpValue);
                    assoc.append("extendedProperties", tmpAssoc);
                }
            }

            //Add key fields
            if (keyFields != null) {
                // Key fields are appended as repeated keyField members in Vector order. Duplicates
                // are kept as given, and getKeyFields reads them back in that order.
                Enumeration enKeyField = keyFields.elements();
                while (enKeyField.hasMoreElements()) {
                    String tmpKey = (String) enKeyField.nextElement();
                    assoc.append("keyField", tmpKey);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Constructor for object creation.
     * Simply caches a High level Assoc to be passed to a successful object creation
     */
    public RepoAssociationEndpoint(RepoClient client, String roleName, String ownerAssociation, String endpointType, String endpointClass, int minMultiplicity, int maxMultiplicity) throws Exception {
        // Follows the same sequence as the full constructor, but writes neither isNavigable nor
        // any key field or extended property.
        try {
            assoc = new Assoc();
            this.roleName = roleName;
            this.client = client;
            this.ownerAssociation = ownerAssociation;

            this.endpointType = endpointType;
            if (endpointClass == null) {
                throw new RepoExceptionObject("Association Endpoint " + roleName + " cannot have a NULL endpoint class");
            } else
                this.endpointClass = new GlobalName(endpointClass);
            this.minMultiplicity = minMultiplicity;
            this.maxMultiplicity = maxMultiplicity;
            // No isNavigable member is written here, and a missing flag reads back as navigable.
            this.navigable = true;

            //Validate the values, including that the endpoint class exists in the repository
            validateAssociationEndpoint();

            if (roleName != null)
                assoc.append("rolename", this.roleName);
            if (endpointType != null)
                assoc.append("endpointType", this.endpointType);
            if (endpointClass != null)
                assoc.append("class", this.endpointClass);
            if (minMultiplicity != 0)
                assoc.append("minMultiplicity", (new Integer(this.minMultiplicity)).toString());
            if (maxMultiplicity != 0)
                assoc.append("maxMultiplicity", (new Integer(this.maxMultiplicity)).toString());


        } catch (Exception e) {
            throw e;
        }
    }

    //**************************************************************
    // Inspection/Validation Methods
    //***************************************************************
    @Override
    public String toString() {
        // Builds multi-line text from the cached fields, not from the Assoc, so key fields,
        // extended properties and members changed directly on the Assoc are not shown.
        String tmp = "";
        tmp = tmp + "rolename         = " + roleName + "\n";
        tmp = tmp + "ownerAssociation = " + ownerAssociation + "\n";
        tmp = tmp + "minMultiplicity  = " + minMultiplicity + "\n";
        tmp = tmp + "maxMultiplicity  = " + maxMultiplicity + "\n";
        tmp = tmp + "isNavigable      = " + navigable + "\n";
        tmp = tmp + "endpointType     = " + endpointType + "\n";
        tmp = tmp + "class            = " + endpointClass.toString() + "\n";

        return tmp;
    }

    protected Assoc getAssociationEndpointAssoc() {
        // Returns the live Assoc, not a copy, so the caller's changes go straight into this
        // endpoint's members. After a property create, update or delete, it is whatever Assoc the
        // property helper returned.
        return assoc;
    }

    //**********************************************************
    // PUBLIC: GETTERS/SETTERS for the Attribute Data
    //**********************************************************

    /*
    *  Returns the name (or tagname) of this AssociationEndpoint
    */
    public String getRoleName() {
        return roleName;
    }

    /*
    *  Returns the name of the owner association
    */
    public String getOwnerAssociation() {
        return ownerAssociation;
    }

    /*
    *  Returns the endpoint type
    */
    public String getEndpointType() {
        return endpointType;
    }


    /*
    *  Returns the endpoint Class
    */
    public String getEndpointClass() {
        if (endpointClass == null)
            return null;
        return endpointClass.toString();
    }

    /*
    *  Returns navigable boolean
    */
    public boolean isNavigable() {
        return navigable;
    }

    /*
    *  Returns maximum multiplicity
    */
    public int getMaxMultiplicity() {
        return maxMultiplicity;
    }


    /*
    *  Returns minimum multiplicity
    */
    public int getMinMultiplicity() {
        return minMultiplicity;
    }


    /**
     * Scans every member in order and keeps the String values named keyField, so duplicates stay
     * and non-String keyField values are skipped; an empty Vector means there are none. Any
     * failure is rethrown as a RepoExceptionObject carrying the original exception class and
     * message.
     */
    public Vector getKeyFields() throws Exception {
        try {
            Vector vKeys = new Vector();

            AssocPair pair = null;
            Object tmp = null;

            String name = null;
            Object value = null;

            int i, numPairs;
            numPairs = assoc.getCount();
            for (i = 0; i < numPairs; i++) {
                pair = assoc.getNth(i);
                name = pair.getName();
                value = pair.getValue();

                if ((value instanceof java.lang.String) && (name.equals("keyField")))
                    vKeys.addElement(value.toString());
            }
            return vKeys;
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.getKeyFields() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }

    }

    /**
     * Appends without checking for an equal existing key field, so calling it twice with the same
     * name gives two entries.
     */
    public void createKeyField(String keyField) throws Exception {
        try {
            assoc.append("keyField", keyField);
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.createKeyField() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }

    }

    /**
     * Rebuilds the keyField members. removeElement drops only the first matching entry, remove is
     * then called once per key field read, and the rest are appended again. With keys a, b, a,
     * deleting a leaves b, a; an unknown key leaves the list as it was. Re-appended keys end up
     * after any other members.
     */
    public void deleteKeyField(String keyField) throws Exception {
        try {
            Vector vTmp = new Vector();

            vTmp = getKeyFields();
            // The count must be taken before removeElement shrinks the Vector, because it sets how
            // many keyField members are removed from the Assoc.
            int numElements = vTmp.size();
            vTmp.removeElement(keyField);

            for (int i = 0; i < numElements; i++)
                assoc.remove("keyField");
            Enumeration enElems = vTmp.elements();
            while (enElems.hasMoreElements()) {
                String tmp = (String) enElems.nextElement();
                assoc.append("keyField", tmp);
            }


        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.deleteKeyField() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }
    }

    //**********************************************************
    // PUBLIC: GETTERS/SETTERS for the StandardObject Extended Properties Attributes
    //**********************************************************

    public Hashtable getProperties() throws Exception {
        try {
            // Delegates to the shared extended-property helper. Exceptions pass through unwrapped
            // here, while getProperty wraps them in a RepoExceptionObject.
            return RepoStandardObject.getExtendedProperties(assoc);
        } catch (Exception e) {
            throw e;
        }
    }

    public String getProperty(String name) throws Exception {
        try {
            return RepoStandardObject.getExtendedProperty(assoc, name);
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpointMember.getProperty() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }
    }

    /**
     * The helper returns an Assoc that replaces this endpoint's own, so later reads and
     * getAssociationEndpointAssoc see the helper's result. updateProperty and deleteProperty
     * follow the same pattern.
     */
    public void createProperty(String name, String value) throws Exception {
        try {
            Assoc tmp = RepoStandardObject.createExtendedProperty(assoc, name, value);
            assoc = tmp;
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.createProperty() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }
    }

    public void updateProperty(String name, String value) throws Exception {
        try {
            Assoc tmp = RepoStandardObject.updateExtendedProperty(assoc, name, value);
            assoc = tmp;
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.updateProperty() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }
    }

    public void deleteProperty(String name) throws Exception {
        try {
            Assoc tmp = RepoStandardObject.deleteExtendedProperty(assoc, name);
            assoc = tmp;
        } catch (Exception e) {
            throw new RepoExceptionObject("Exception in RepoAssociationEndpoint.updateProperty() ...\n" +
                    e.getClass() + ": \n" + e.getMessage());
        }
    }

    //************************************************************************
    // Validate the high level attribute values
    //************************************************************************
    public void validateAssociationEndpoint() throws Exception {
        // Checks run in a fixed order and the first failure throws, with vExceptionState holding
        // the one failing member name. A null roleName is tagged roleName while an empty one is
        // tagged rolename. The client is checked first because the last check uses it to look up
        // the class.
        try {
            Vector vExceptionState = new Vector();
            if (client == null) {
                vExceptionState.addElement("client");
                throw new RepoExceptionObject("The client reference for association endpoint " + roleName + " of association " + ownerAssociation + " is NULL ...", vExceptionState);
            }
            if (roleName == null) {
                vExceptionState.addElement("roleName");
                throw new RepoExceptionObject("The roleName reference for association endpoint is NULL ...", vExceptionState);
            }
            if (roleName.equals("")) {
                vExceptionState.addElement("rolename");
                throw new RepoExceptionObject("The rolename reference for association endpoint is not specified ...", vExceptionState);
            }
            if (ownerAssociation == null) {
                vExceptionState.addElement("ownerAssociation");
                throw new RepoExceptionObject("The owner association reference for association endpoint " + roleName + " is NULL ...", vExceptionState);
            }
            if (ownerAssociation.equals("")) {
                vExceptionState.addElement("ownerAssociation");
                throw new RepoExceptionObject("The owner association reference for association endpoint " + roleName + " is not specified ...", vExceptionState);
            }

            // Only zero is refused here; each multiplicity is checked on its own.
            if (minMultiplicity == 0) {
                vExceptionState.addElement("minMultiplicity");
                throw new RepoExceptionObject("Cannot assign a zero value to the association minimum multiplicity ...", vExceptionState);
            }
            if (maxMultiplicity == 0) {
                vExceptionState.addElement("maxMultiplicity");
                throw new RepoExceptionObject("Cannot assign a zero value to the association maximum multiplicity ...", vExceptionState);
            }

            if (endpointType == null) {
                vExceptionState.addElement("endpointType");
                throw new RepoExceptionObject("The endpoint type reference for association endpoint " + roleName + " of association " + ownerAssociation + " is NULL ...", vExceptionState);
            } else {

                // The type must be exactly one of the three lowercase names, since the comparison
                // is case-sensitive.
                if ((!endpointType.equals("containment")) &&
                        (!endpointType.equals("reference")) &&
                        (!endpointType.equals("constraint_ref"))) {
                    vExceptionState.addElement("endpointType");
                    throw new RepoExceptionObject("The endpoint type reference for association endpoint " + roleName + " of association " + ownerAssociation + " is incorrectly specified. Allowable values are [constraint_ref, containment, reference]", vExceptionState);
                }
            }
            // This is the only check that consults the client. The class name, as GlobalName text,
            // must name an existing object node, or a RepoReferenceNotFoundException tagged class
            // is thrown.
            if (!RepoStandardObject.objectNodeExists(client, endpointClass.toString())) {
                vExceptionState.addElement("class");
                throw new RepoReferenceNotFoundException("The endpoint class reference: " + endpointClass.toString() + " of association endpoint " + roleName + " \nfor association " + ownerAssociation + " does not exist ...", vExceptionState);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    //************************************************************************
    // PUBLIC: Set StandardObject Attributes
    //************************************************************************

    // Set the navigable option of the current association endpoint
    public void setIsNavigable(boolean navigable) throws Exception {
        // The field changes first. Any existing isNavigable member is then removed before
        // appending, so the flag is replaced rather than added next to the old one.
        try {
            this.navigable = navigable;
            if (assoc.get("isNavigable") != null)
                assoc.remove("isNavigable");
            if (navigable)
                assoc.append("isNavigable", "true");
            else
                assoc.append("isNavigable", "false");
        } catch (Exception e) {
            throw e;
        }
    }

    // Set the minimum multiplicity of the current association endpoint
    public void setMinMultiplicity(int minMulti) throws Exception {
        // Zero is refused with a plain RepoException, not the RepoExceptionObject the constructors
        // use. The new value is stored as a decimal string, so 3 becomes "3".
        try {
            if (minMulti == 0)
                throw new RepoException("Cannot assign a zero value to the association minimum multiplicity ...");
            else
                minMultiplicity = minMulti;

            if (assoc.get("minMultiplicity") != null)
                assoc.remove("minMultiplicity");

            assoc.append("minMultiplicity", (new Integer(this.minMultiplicity)).toString());

        } catch (Exception e) {
            throw e;
        }
    }

    // Set the maximum multiplicity of the current association endpoint
    public void setMaxMultiplicity(int maxMulti) throws Exception {
        // Mirrors setMinMultiplicity for the maximum multiplicity.
        try {
            if (maxMulti == 0)
                throw new RepoException("Cannot assign a zero value to the association maximum multiplicity ...");
            else
                maxMultiplicity = maxMulti;

            if (assoc.get("maxMultiplicity") != null)
                assoc.remove("maxMultiplicity");

            assoc.append("maxMultiplicity", (new Integer(this.maxMultiplicity)).toString());

        } catch (Exception e) {
            throw e;
        }
    }

    // Set the association endpoint class for the current association endpoint
    public void setEndpointClass(String endpointClassName) throws Exception {
        // The name is checked against the repository before anything changes, so a null or unknown
        // class leaves both the field and the class member as they were.
        try {
            if (endpointClassName == null)
                throw new RepoException("Cannot assign a NULL value to the association endpoint class ...");
            else {
                // run against the repository to check for existence
                if (!RepoStandardObject.objectNodeExists(client, endpointClassName))
                    throw new RepoReferenceNotFoundException("The association endpoint class reference: " + endpointClassName + "\nfor association endpoint " + roleName + " of association " + ownerAssociation + " does not exist ...");
                    // we have a valid endpoint class update the current object
                else {
                    endpointClass = new GlobalName(endpointClassName);
                }
            }

            if (assoc.get("class") != null)
                assoc.remove("class");

            assoc.append("class", endpointClass);

        } catch (Exception e) {
            throw e;
        }
    }

    // Set the endpoint type  for the current association endpoint
    public void setEndpointType(String epType) throws Exception {
        // Allows the same three values as validateAssociationEndpoint. A rejected type leaves the
        // field and the member unchanged, because both are assigned only after the checks.
        try {
            if (epType == null)
                throw new RepoExceptionObject("The endpoint type reference for association endpoint " + roleName + " of association " + ownerAssociation + " is NULL ...");
            else {
                if ((!epType.equals("containment")) &&
                        (!epType.equals("reference")) &&
                        (!epType.equals("constraint_ref"))) {
                    throw new RepoExceptionObject("The endpoint type reference for association endpoint " + roleName + " of association " + ownerAssociation + " is incorrectly specified. Allowable values are [constraint_ref, containment, reference]");
                }
            }

            endpointType = epType;

            if (assoc.get("endpointType") != null)
                assoc.remove("endpointType");

            assoc.append("endpointType", endpointType);

        } catch (Exception e) {
            throw e;
        }
    }


}//End class RepoAssociationEndpoint
