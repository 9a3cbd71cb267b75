/*
 * Represents a JDBC session whose url, user, password and driverClass are held in an attribute
 * Assoc that save() passes to the inherited save. Loading adopts an Assoc from the repository and
 * copies the four values and the objectType into fields. The two adding constructors require a
 * non-empty driverClass and url, append only the values that are present and set bObjectAdded.
 * Getters and toString read the Assoc, setters update field and Assoc together, and the
 * extended-property methods go through inherited helpers whose returned Assoc replaces the held
 * one.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;

/***********************************************************************
 * RepoJDBCSession class
 * purpose:
 *		Class for a JDBC session object.
 ***********************************************************************/

public class RepoJDBCSession extends RepoStandardObject implements RepoInterface {

    /**
     * Holds every attribute written by save(); replaced by whatever Assoc the extended-property
     * helpers return.
     */
    private Assoc	attributes = null;

    /**
     * Field copies of the Assoc entries; the getters ignore them and read the Assoc directly.
     */
    private String url = null;
    private String password = null;
    private String user = null;
    private String driverClass = null;

    // Contruct a RepoJDBCSession object from the Repository based on an Assoc
    protected RepoJDBCSession(RepoClient r, String pathname, Assoc object)
    throws Exception
    {
        // An empty object type goes to the base and is replaced below by the Assoc's objectType
        // entry.
        super(r, pathname, "");

        try {
            attributes = new Assoc();
            // Takes the caller's Assoc by reference; an absent entry simply leaves the matching
            // field null.
            attributes = object;

            url			= (String)attributes.get("url");
            password    = (String)attributes.get("password");
            user		= (String)attributes.get("user");
            driverClass	= (String)attributes.get("driverClass");
            setObjectType((String)attributes.get("objectType"));
        } catch (Exception s) {
            throw s;
        }
    }

    // Contruct a RepoJDBCSession object for addition into the Repository
    public RepoJDBCSession(RepoClient r, String pathname, String objectType, String url, String user, String password, String driverClass)
    throws Exception
    {
        // Adds a full session: driverClass and url are mandatory, user and password optional.
        super(r, pathname, objectType);
        try {
            attributes = new Assoc();

            this.password	= password;
            this.user		= user;
            this.url		= url;
            this.driverClass	= driverClass;

            // driverClass is checked before url, so when both are missing the error names
            // driverClass; each failure throws RepoExceptionObject before anything is appended.
            if (this.driverClass == null) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL driverClass attribute");
            }
            if (this.driverClass.equals("")) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have an empty driverClass attribute");
            }
            if (this.url == null) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL url attribute");
            }
            if (this.url.equals("")) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have an empty url attribute");
            }

            // A null password or user adds no entry at all, so only supplied credentials are
            // stored.
            if (this.password != null) {
                attributes.append("password", this.password);
            }

            if (this.url != null) {
                attributes.append("url", this.url);
            }
            if (this.user != null) { attributes.append("user", this.user); }

            if (this.driverClass != null) { attributes.append("driverClass", this.driverClass); }

            setObjectType(objectType);
            bObjectAdded = true;
        } catch (Exception s) {
            throw s;
        }
    }

    // Contruct a RepoJDBCSession object for addition into the Repository
    public RepoJDBCSession(RepoClient r, String pathname, String objectType, String url, String driverClass)
    throws Exception
    {
        // Shorter form for sessions without credentials: only url and driverClass are validated
        // and stored.
        super(r, pathname, objectType);
        try {
            attributes = new Assoc();

            this.url		= url;
            this.driverClass	= driverClass;

            if (this.driverClass == null) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL driverClass attribute");
            }
            if (this.driverClass.equals("")) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have an empty driverClass attribute");
            }
            if (this.url == null) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL url attribute");
            }
            if (this.url.equals("")) {
                throw new RepoExceptionObject("Session "+pathname+" cannot have an empty url attribute");
            }

            if (this.url != null) {
                attributes.append("url", this.url);
            }

            if (this.driverClass != null) { attributes.append("driverClass", this.driverClass); }

            setObjectType(objectType);
            bObjectAdded = true;
        } catch (Exception s) {
            throw s;
        }
    }

    //***** PUBLIC METHODS *****

    // returns a string representation of the object
    public String toString()
    {
        String ret;

        ret = super.toString();

        // The password is left out of the printed form; each value comes from the Assoc and prints
        // as null when absent.
        ret += 	"url         = " + (String)attributes.get("url") + "\n" +
                "driverClass = " + (String)attributes.get("driverClass") + "\n" +
                "user        = " + (String)attributes.get("user") + "\n";

        return ret;
    }

    //****************************************************
    // Getter methods
    //****************************************************

    // returns a url
    public String getUrl()
    {
        return (String)attributes.get("url");
    }

    // returns the user attribute
    public String getUser()
    {
        return (String)attributes.get("user");
    }

    // returns a password
    public String getPassword()
    {
        return (String)attributes.get("password");
    }

    // returns a driverClass attribute
    public String getDriverClass()
    {
        return (String)attributes.get("driverClass");
    }

    //*****************************************************
    // Setter methods
    //*****************************************************

    // sets the password attribute

    public void setPassword(String password)
    throws Exception	
    {
        try {
            // Unlike the url and driverClass setters this accepts null: the old entry is removed
            // and nothing is appended, which clears the password. For example, setPassword(null)
            // after setPassword("x") leaves no password entry.
            this.password = password;
            if (attributes.get("password") != null) { attributes.remove("password"); }
            if (this.password != null) { attributes.append("password", this.password); }
        } catch(Exception ex) {
            throw ex;
        }
    }

    // sets the user attribute

    public void setUser(String user)
    throws Exception
    {
        try {
            // Same pattern as setPassword: null clears the user entry, and any other value,
            // including an empty string, replaces it.
            this.user = user;
            if (attributes.get("user") != null) { attributes.remove("user"); }
            if (this.user != null) { attributes.append("user", this.user); }

        } catch(Exception ex) {
            throw ex;
        }
    }

    // sets the JDBC url
    public void setUrl(String url)
    throws Exception
    {
        try {
            // A null url raises RepoException while an empty one raises RepoExceptionObject;
            // either way the field and Assoc stay unchanged.
            if (url == null) {
                throw new RepoException("Cannot assign a NULL value to the url attribute ...");
            }
            if (url.equals("")) {
                throw new RepoExceptionObject("Cannot assign an empty value to the url attribute ...");
            }
            this.url =url;

            if (attributes.get("url") != null) { attributes.remove("url"); }
            attributes.append("url", this.url);
        } catch (Exception ex) {
            throw ex;
        }
    }

    // sets the driverClass attribute
    public void setDriverClass(String driverClass)
    throws Exception
    {
        try {
            // Same split of exception types as setUrl: RepoException for null, RepoExceptionObject
            // for empty.
            if (driverClass == null) {
                throw new RepoException("Cannot assign a NULL value to the driverClass attribute ...");
            }
            if (driverClass.equals("")) {
                throw new RepoExceptionObject("Cannot assign an empty value to the driverClass attribute ...");
            }
            this.driverClass = driverClass;

            if (attributes.get("driverClass") != null) { attributes.remove("driverClass"); }
            attributes.append("driverClass", this.driverClass);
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

            // Delegates to the inherited lookup over the current attribute Assoc.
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
            // The result is the Hashtable that the inherited helper builds from the Assoc.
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
            // Keeps the Assoc the helper returns, so the new property is included in the next
            // save().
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
            // Same reassignment as in createExtendedProperty, so the updated value survives into
            // save().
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
            // Reassigning the returned Assoc makes the removal visible to save().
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
            // Writes the Assoc as it stands; call this after setters and property changes.
            super.save(attributes);
        } catch (Exception ex) {
            throw ex;
        }
    }

}
