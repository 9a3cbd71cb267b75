package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Object that implements the Repository Class Attributes API
* for all repository related tasks.
*/

public final class RepoClassAttribute
{
    private Assoc       attributeAssoc = null;
    private RepoClient  client         = null;
    private String      ownerClass     = null;
    private GlobalName  attributeType  = new GlobalName();
    private String      name           = null;
    private String      defaultValue   = null;
    private boolean     key            = false;
    private boolean     readable       = true;
    private boolean     writeable      = true;

    /**
     * This Class constructor is not to be called by the developer.
     * It constructs a class attribute object from an existing
     * association read from the repository.
     *
     * @param   eNumClient      The repository client object.
     * @param   ownerClass      The global name of the owner class.
     * @param   attributeAssoc  The association representing the class attribute.
     * @exception   Exception.
     */

    protected RepoClassAttribute(RepoClient eNumClient, String ownerClass, Assoc attributeAssoc) throws Exception
    {
        try
        {
            this.attributeAssoc = new Assoc();
            this.attributeAssoc = attributeAssoc;
            this.client         = eNumClient;
            this.ownerClass     = ownerClass;

            Object nameObject         = null;
            Object attributeTypeObject = null;
            Object defaultObject      = null;
            Object keyObject          = null;
            Object writeableObject    = null;
            Object readableObject     = null;

            nameObject       = this.attributeAssoc.get("name");
            this.name        = (String) nameObject;

            defaultObject    = this.attributeAssoc.get("default");
            this.defaultValue = (String) defaultObject;

            attributeTypeObject = this.attributeAssoc.get("attributeType");
            // A String in "attributeType" means the reference was stored as plain text rather than
            // a global name; any other non-GlobalName value, including null when the entry is
            // absent, is treated as an empty reference.
            if  ( attributeTypeObject instanceof java.lang.String )
            {
                throw new RepoExceptionObject("Attribute does not have a valid attribute Type reference ...");
            }
            else if ( !(attributeTypeObject instanceof GlobalName) )
            {
                throw new RepoExceptionObject("Attribute has an empty attribute Type reference ...");
            }
            else
            {
                this.attributeType = (GlobalName) attributeTypeObject;
            }

            keyObject        = null;
            // Only the exact string "true" makes the attribute a key; any other value gives false.
            // When the entry is absent, the field keeps its initial false.
            String isKey     = (String) this.attributeAssoc.get("isKey");
            if ( isKey != null )
            {
                if ( isKey.equals("true") )
                {
                    this.key = true;
                }
                else
                {
                    this.key = false;
                }
            }

            readableObject   = null;
            // The readable and writeable flags use the opposite rule from isKey: only the exact
            // string "false" clears them, and a missing or unrecognised value leaves them true.
            String isReadable = (String) this.attributeAssoc.get("isReadable");
            if ( isReadable != null )
            {
                if ( isReadable.equals("false") )
                {
                    this.readable = false;
                }
                else
                {
                    this.readable = true;
                }
            }

            writeableObject  = null;
            String isWriteable = (String) this.attributeAssoc.get("isWriteable");
            if ( isWriteable != null )
            {
                if ( isWriteable.equals("false") )
                {
                    this.writeable = false;
                }
                else
                {
                    this.writeable = true;
                }
            }
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * The class constructor used to create the class attribute. Typically this
     * constructor will be called by the developer.
     *
     * @param   eNumClient   The repository client object.
     * @param   name         The name of the class attribute.
     * @param   ownerClass   The global name of the owner class.
     * @param   type         The attribute Type, specified as the string form of a global name.
     * @param   defaultValue The default value of the attribute.
     * @param   isKey        The Key of the class attribute.
     * @param   isWriteable  The writeable flag of the class attribute.
     * @param   isReadable   The readable flag of the class attribute.
     * @param   extendedProperties  Name/value pairs stored as extended properties, or null.
     * @exception   Exception.
     * Usage: RepoClassAttribute(mClient,"attributeName","/globalName/...","type","value",false,true,true,null);
     */

    public RepoClassAttribute(RepoClient eNumClient, String name, String ownerClass, String type,
    String defaultValue, boolean isKey, boolean isWriteable, boolean isReadable, Hashtable extendedProperties) throws Exception
    {
        try
        {
            this.attributeAssoc = new Assoc();
            this.name           = name;
            this.client         = eNumClient;
            this.ownerClass     = ownerClass;
            this.defaultValue   = defaultValue;
            this.key            = isKey;
            this.readable       = isReadable;
            this.writeable      = isWriteable;

            if  ( type == null )
            {
                throw new RepoExceptionObject("Class attribute " + this.name + " cannot have a NULL attribute Type");
            }
            else
            {
                this.attributeType = new GlobalName( type );
            }

            // Validation runs after attributeType is set, because it looks the type up through the
            // client. It runs before anything is appended, so an invalid attribute throws before
            // the association is filled.
            this.validateAttribute();

            if  (this.name         != null) this.attributeAssoc.append("name",this.name);
            if  (this.defaultValue != null) this.attributeAssoc.append("default",this.defaultValue);
            // type is known to be non-null here, since a null type has already thrown above.
            if  (type              != null) this.attributeAssoc.append("attributeType",this.attributeType);

            // This constructor writes all three flags explicitly. The setters below remove the
            // entry and write only the non-default value, which is also how the reading
            // constructor interprets a missing entry.
            if  (isKey)                     this.attributeAssoc.append("isKey",new String("true"));
            else                            this.attributeAssoc.append("isKey",new String("false"));

            if  (isReadable)                this.attributeAssoc.append("isReadable",new String("true"));
            else                            this.attributeAssoc.append("isReadable",new String("false"));

            if  (isWriteable)               this.attributeAssoc.append("isWriteable",new String("true"));
            else                            this.attributeAssoc.append("isWriteable",new String("false"));

            if  ( extendedProperties != null )
            {
                Enumeration en = extendedProperties.keys();
                while (en.hasMoreElements()) 
                {
                    // Keys and values must be Strings; any other type causes a ClassCastException
                    // during the cast. Each pair becomes its own Assoc with "name" and "value"
                    // entries, and every pair is appended under the same "extendedProperties" key,
                    // in the Hashtable's enumeration order.
                    String key = (String) en.nextElement();
                    String value = (String) extendedProperties.get(key);

                    Assoc property = new Assoc();
                    property.append("name", key);
                    property.append("value", value);
                    this.attributeAssoc.append("extendedProperties", property);
                } 
            }
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * The class constructor used to create the class attribute. Typically this
     * constructor will be called by the developer.
     *
     * @param   eNumClient   The repository client object.
     * @param   name         The name of the class attribute.
     * @param   ownerClass   The global name of the owner class.
     * @param   type         The attribute Type, specified as the string form of a global name.
     * Usage: RepoClassAttribute(mClient,"attributeName","/globalName/...","type");
     */

    public RepoClassAttribute(RepoClient eNumClient, String name, String ownerClass, String type) throws Exception
    {
        try
        {
            this.attributeAssoc = new Assoc();
            this.name           = name;
            this.client         = eNumClient;
            this.ownerClass     = ownerClass;

            // This shorter form stores no default value and no flag entries. The flags keep their
            // field defaults: not a key, readable, and writeable.
            if  ( type == null )
            {
                throw new RepoExceptionObject("Class attribute " + name + " cannot have a NULL attribute Type");
            }
            else
            {
                this.attributeType = new GlobalName( type );
            }

            this.validateAttribute();

            if  (this.name         != null) this.attributeAssoc.append("name",this.name);
            // attributeType cannot be null at this point, because it was built from a non-null
            // type just above.
            if  (this.attributeType != null) this.attributeAssoc.append("attributeType",this.attributeType);
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Performs validation of the client session, class attribute name, class name and attribute type.
     *
     * @exception Exception
     */

    public void validateAttribute() throws Exception
    {
        try
        {
            // The vector names the field that failed the check, so a caller can tell which input
            // to correct without parsing the message.
            Vector v = new Vector();
    
            // The client is checked first because the final type-existence lookup needs it. Name
            // and owner class are checked before that lookup so the message for a missing type can
            // include them.
            if  (this.client == null)
            {
                v.addElement("client");
                throw new RepoExceptionObject("The client reference for class attribute " + this.name + 
                " of class " + this.ownerClass + " is NULL ...",v);
            }
            else if ( this.name == null )
            {
                v.addElement("name");
                throw new RepoExceptionObject("The name reference for class attribute is NULL ...",v);
            }
            else if ( this.name.equals("") )
            {
                v.addElement("name");
                throw new RepoExceptionObject("The name reference for class attribute is not specified ...",v);
            }
            else if ( this.ownerClass == null )
            {
                v.addElement("ownerClass");
                throw new RepoExceptionObject("The owner class reference for class attribute " + this.name + " is NULL ...",v);
            }
            else if ( this.ownerClass.equals("") )
            {
                v.addElement("ownerClass");
                throw new RepoExceptionObject("The owner class reference for class attribute " + this.name + " is not specified ...",v);
            }
            else if ( !RepoStandardObject.objectNodeExists(this.client,this.attributeType.toString()) )
            {
                v.addElement("attributeType");
                throw new RepoReferenceNotFoundException("The attribute type reference: " + this.attributeType.toString() + "\nfor " +
                "attribute " + this.name + " of class " + this.ownerClass + " does not exist ...",v);
            }
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Returns a description of the class attribute.
     *
     * @return String listing the attribute's fields, one per line.
     */

    public String toString()
    {
        String str  = "";
        str = str + "name          = " + this.name + "\n";
        str = str + "ownerClass    = " + this.ownerClass + "\n";
        str = str + "default       = " + this.defaultValue + "\n";
        // attributeType is never null on a constructed instance: it starts as an empty GlobalName,
        // and every constructor either replaces it or throws.
        str = str + "attributeType = " + this.attributeType.toString() + "\n";
        str = str + "isKey         = " + this.key + "\n";
        str = str + "isWriteable   = " + this.writeable + "\n";
        str = str + "isReadable    = " + this.readable + "\n";
        return str;
    }

    /**
     * Returns the underlying repository object association for this class attribute.
     *
     * @return The association object representing the class attribute.
     */

    protected Assoc getAttributeAssoc()
    {
        // The returned association is the live object this instance edits, not a copy, so changes
        // a caller makes to it show up here and the other way round.
        return this.attributeAssoc;
    }

    /**
     * Returns the name of the class attribute.
     *
     * @return String representing the class attribute name.
     */

    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the default value of the class attribute.
     *
     * @return String representing the default value.
     */

    public String getDefault()
    {
        return this.defaultValue;
    }

    /**
     * Returns the name string representing owner class for this class attribute.
     *
     * @return String representing the class name.
     */

    public String getOwnerClass()
    {
        return this.ownerClass;
    }

    /**
     * Returns the class attribute type as a string form of the global name.
     *
     * @return String representing the attribute type.
     */

    public String getAttributeType()
    {
        // The null check guards only against the field being cleared; every constructor path
        // leaves it non-null.
        if (this.attributeType == null)
        {
            return null;
        }
        else
        {
            return this.attributeType.toString();
        }
    }

    /**
     * Returns a boolean indicating on whether or not the attribute is a key field.
     *
     * @return boolean indicating on whether or not the attribute is a key field.
     */

    public boolean isKey()
    {
        return this.key;
    }

    /**
     * Returns the readable flag of the attribute.
     *
     * @return boolean representing the readable flag.
     */

    public boolean isReadable()
    {
        return this.readable;
    }

    /**
     * Returns the writeable flag of the attribute.
     *
     * @return boolean representing the writeable flag.
     */

    public boolean isWriteable()
    {
        return this.writeable;
    }

    /**
     * Sets the default value of the class attribute.
     *
     * @param   defaultValue  The default value of the attribute.
     * @exception Exception
     */

    public void setDefault(String defaultValue) throws Exception
    {
        try
        {
            this.defaultValue = defaultValue;

            // The old entry is removed before appending so the association holds at most one
            // "default" entry. Passing null removes the default entirely.
            if  (this.attributeAssoc.get("default") != null)
            {
                this.attributeAssoc.remove("default");
            }

            if  (this.defaultValue != null)
            {
                this.attributeAssoc.append("default",this.defaultValue);
            }
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Sets the global name of the attribute Type for the class attribute.
     *
     * @param   attributeType  Represents the global name of the attribute Type
     * specified as a string ex. RepoClassAttribute.setAttributeType("name");
     * @exception Exception
     */

    public void setAttributeType(String attributeType) throws Exception
    {
        try
        {
            // The new type is checked for existence before it is assigned. A failed check
            // therefore leaves both the field and the association holding the previous type.
            if  ( attributeType == null )
            {
                throw new  RepoException("Cannot assign a NULL value to the attribute type ...");
            }
            else if ( !RepoStandardObject.objectNodeExists(this.client,attributeType) )
            {
                throw new  RepoReferenceNotFoundException("The attribute type reference: " + attributeType + "\nfor " +
                "attribute " + this.name + " of class " + this.ownerClass + " does not exist ...");
            }
            else
            {
                this.attributeType = new GlobalName( attributeType );
            }

            // Removing before appending keeps exactly one "attributeType" entry after a successful
            // change.
            if  (this.attributeAssoc.get("attributeType") != null)
            {
                this.attributeAssoc.remove("attributeType");
            }

            this.attributeAssoc.append("attributeType",this.attributeType);
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Defines whether or not the class attribute, is the key.
     *
     * @param   isKey  A true/false flag representing the key of the field.
     * @exception Exception
     */

    public void setIsKey(boolean isKey) throws Exception
    {
        try
        {
            this.key = isKey;

            // Only a true value is written back. A false value leaves no entry, which the reading
            // constructor interprets as false.
            if  (this.attributeAssoc.get("isKey") != null)
            {
                this.attributeAssoc.remove("isKey");
            }

            if  (isKey)   this.attributeAssoc.append("isKey",new String("true"));
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Sets the readable flag of the class attribute.
     *
     * @param   isReadable  A true/false flag representing the readability of the field.
     * @exception Exception
     */

    public void setIsReadable(boolean isReadable) throws Exception
    {
        try
        {
            this.readable = isReadable;

            // Only a false value is written back. A true value leaves no entry, which the reading
            // constructor interprets as true.
            if  (this.attributeAssoc.get("isReadable") != null)
            {
                this.attributeAssoc.remove("isReadable");
            }

            if  (!isReadable)  this.attributeAssoc.append("isReadable",new String("false"));
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Sets the writeable flag of the class attribute.
     *
     * @param   isWriteable  A true/false flag representing the writeability of the field.
     * @exception Exception
     */

    public void setIsWriteable(boolean isWriteable) throws Exception
    {
        try
        {
            this.writeable = isWriteable;

            // Same rule as the readable flag: only false is stored, and absence means writeable.
            if  (this.attributeAssoc.get("isWriteable") != null)
            {
                this.attributeAssoc.remove("isWriteable");
            }

            if  (!isWriteable)  this.attributeAssoc.append("isWriteable",new String("false"));
        }
        catch ( Exception exp )
        {
            throw exp;
        }
    }

    /**
     * Returns a Hashtable containing the extended properties of a class attribute.
     *
     * @return Hashtable with the class attribute extended properties.
     * @exception Exception
     */

    public Hashtable getProperties() throws Exception
    {
        try {
            // Exceptions from the lookup reach the caller unchanged, unlike the single-property
            // methods below, which wrap them.
            return RepoStandardObject.getExtendedProperties(this.attributeAssoc);
        }
        catch (Exception exp) {
            throw exp;
        }
    }


    /**
     * Returns the class attribute extended property denoted by propertyName.
     *
     * @return String based on the name of propertyName.
     * @exception Exception
     */

    public String getProperty(String propertyName) throws Exception
    {
        try
        {
            // Any failure is rewrapped as RepoExceptionObject. The message keeps the original
            // exception class and message, but the original stack trace is not kept.
            return RepoStandardObject.getExtendedProperty(this.attributeAssoc, propertyName);
        }
        catch (Exception exp)
        {
            throw new RepoExceptionObject("Exception in RepoClassAttribute.getProperty()" +
	      " ...\n" + exp.getClass() + ": " + "\n" + exp.getMessage());
        }
    }

    /**
     * Create an extended property, propertyName, with value propertyValue.
     *
     * @param propertyName is the name of the extended property.
     * @param propertyValue is the value of the extended property.
     *
     * @exception Exception If the property cannot be created.
     */
    public void createProperty(String propertyName, String propertyValue) throws Exception
    {
        try
        {
            // The association returned by the helper replaces the one held here, so later reads
            // and edits work on the updated association. If the helper throws, the previous
            // association stays in place.
            this.attributeAssoc = RepoStandardObject.createExtendedProperty(this.attributeAssoc, propertyName, propertyValue);
        }     
        catch (Exception exp)
        {
            throw new RepoExceptionObject("Exception in RepoClassAttribute.createProperty()" +
	      " ...\n" + exp.getClass() + ": " + "\n" + exp.getMessage());
        }
    }

    /**
     * Updates an extended property, propertyName, with value propertyValue.
     *
     * @param propertyName is the name of the extended property.
     * @param propertyValue is the value of the extended property.
     *
     * @exception Exception If the property cannot be updated.
     */
    public void updateProperty(String propertyName, String propertyValue) throws Exception
    {
        try
        {
            // As with createProperty, the helper's result becomes the held association, and a
            // failure leaves the old one untouched.
            this.attributeAssoc = RepoStandardObject.updateExtendedProperty(this.attributeAssoc, propertyName, propertyValue);
        }
        catch (Exception exp)
        {
            throw new RepoExceptionObject("Exception in RepoClassAttribute.updateProperty()" +
	      " ...\n" + exp.getClass() + ": " + "\n" + exp.getMessage());
        }
    }

    /**
     * Deletes an extended property, propertyName.
     *
     * @param propertyName is the name of the extended property.
     *
     * @exception Exception If the property cannot be deleted.
     */
    public void deleteProperty(String propertyName) throws Exception
    {
        try
        {
            // As with createProperty, the helper's result becomes the held association, and a
            // failure leaves the old one untouched.
            this.attributeAssoc = RepoStandardObject.deleteExtendedProperty(this.attributeAssoc, propertyName);
        }
        catch (Exception exp)
        {
            throw new RepoExceptionObject("Exception in RepoClassAttribute.deleteProperty()" +
	      " ...\n" + exp.getClass() + ": " + "\n" + exp.getMessage());
        }
    }
}
