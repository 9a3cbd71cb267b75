/*
 * Wraps a repository email session whose one typed attribute, emailHost, lives in an Assoc of
 * attributes that save() hands to the inherited save. The protected constructor adopts an Assoc
 * read from the repository, while the public one builds a fresh Assoc from a validated host and
 * flags the object as newly added. The getter and toString read emailHost back from the Assoc, and
 * the setter and the extended-property methods rewrite that Assoc. Changes therefore reach the
 * repository only when save() is called after them.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;

/***********************************************************************
 * RepoEmailSession class
 * purpose:
 *		Class for an RepoEmailSession object.  
***********************************************************************/

public class RepoEmailSession extends RepoStandardObject implements RepoInterface {

    /**
     * Attribute set that save() persists; the extended-property helpers return an Assoc that
     * replaces this reference.
     */
    private Assoc	attributes = null;
    /**
     * Copy of the host kept beside the Assoc; the getter and toString read the Assoc instead of
     * this field.
     */
    private String	emailHost  = null;

    // Contruct a RepoEmailSession object based on a Repository object
    protected RepoEmailSession(RepoClient r, String pathname, Assoc object)
    throws Exception
    {
        // The object type is fixed to session.Email here; the Assoc's own objectType entry, if
        // any, is not consulted.
        super(r, pathname, "session.Email");
        try {
            attributes = new Assoc();

            // Adopts the caller's Assoc by reference, so later setters and property edits change
            // that same Assoc; a missing emailHost entry leaves the field null without error.
            attributes = object;

            emailHost = (String) attributes.get("emailHost");

            setObjectType("session.Email");
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Contruct a RepoEmailSession object for addition into the Repository
    public RepoEmailSession(RepoClient r, String pathname, String objectType, String emailHost)
    throws Exception
    {
        // Adding constructor: the host must be non-null and non-empty, otherwise a RepoException
        // is thrown before any attribute is stored.
        super(r, pathname, objectType);

        try {
            attributes = new Assoc();

            this.emailHost = emailHost;
            if (this.emailHost == null) {
                throw new RepoException("Cannot assign a NULL value to the emailHost attribute ...");
            }
            if (this.emailHost.equals("")) {
                throw new RepoException("Cannot assign an empty value to the emailHost attribute ...");
            }

            if (this.emailHost != null) {
                attributes.append("emailHost", this.emailHost);
            }

            setObjectType(objectType);
            // Only this adding constructor sets bObjectAdded; the loading constructor leaves it
            // untouched.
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

        // Reads the host from the Assoc rather than the field, so it shows the value save() would
        // write, and prints null when the entry is absent.
        ret +=	"emailHost    = " + (String) attributes.get("emailHost") + "\n";

        return ret;

    }

    //****************************************************
    // Getter methods
    //****************************************************

    // returns an email host
    public String getEmailHost()
    {
        return (String) attributes.get("emailHost");
    }

    //****************************************************
    // Setter methods
    //****************************************************

    // sets the email host value
    public void setEmailHost(String host)
    throws Exception
    {
        try {
            // Null and empty hosts are rejected before either the field or the Assoc changes, so a
            // failed call leaves the object as it was.
            if (host == null) {
                throw new RepoException("Cannot assign a NULL value to the emailHost attribute ...");
            }
            if (host.equals("")) {
                throw new RepoException("Cannot assign an empty value to the emailHost attribute ...");
            }
            emailHost = host;

            // The old entry is removed only when one exists, then the new value is appended.
            if (attributes.get("emailHost") != null) { attributes.remove("emailHost"); }
            attributes.append("emailHost", emailHost);
        } catch (Exception ex) {
            throw ex;
        }
    }

    //****************************************************
    // Property handling methods
    //****************************************************

    // returns a property value using the propertyName as a search key
    public String getExtendedProperty(String propertyName)
    throws Exception
    {
        try {
            String attribute = null;

            // Lookup is delegated to the inherited helper over the current attribute Assoc.
            return getExtendedProperty(attributes, propertyName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    // returns a Hashtable containing the properties
    public Hashtable getExtendedProperties()
    throws Exception
    {
        try {
            Hashtable ht = new Hashtable();
            ht = getExtendedProperties(attributes);
            return ht;
        } catch (Exception ex) {
            throw ex;
        }
    }

    // creates a property name/value pair
    public void createExtendedProperty(String propertyName, String propertyValue)
    throws Exception
    {
        try {
            // The inherited helper returns the Assoc to keep; assigning it back makes save() see
            // the new property, and update and delete below follow the same pattern.
            attributes = createExtendedProperty(attributes, propertyName, propertyValue);
        } catch (Exception ex) {
            throw ex;
        }
    }

    // updates a property name/value pair
    public void updateExtendedProperty(String propertyName, String propertyValue)
    throws Exception
    {
        try {
            attributes = updateExtendedProperty(attributes, propertyName, propertyValue);
        } catch (Exception ex) {
            throw ex;
        }
    }

    // deletes a property name/value pair
    public void deleteExtendedProperty(String propertyName)
    throws Exception
    {
        try {
            attributes = deleteExtendedProperty(attributes, propertyName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    //****************************************************
    // Save methods
    //****************************************************

    // saves the object's attributes
    public void save()
    throws Exception
    {
        try {
            // Persists whatever the Assoc holds at this moment, so setters and property edits must
            // come before this call.
            super.save(attributes);
        } catch (Exception ex) {
            throw ex;
        }
    }

}
