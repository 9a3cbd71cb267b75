package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * This class is a class instance.  It's a collection of name/value pairs.
 */

public class DefaultInstance extends BaseInstance implements MInstance
{
	transient Object valueLock = new Object();
	protected HashMap values;
	private Vector nullAttributes = new Vector(8);

	protected MModeledClassDescription modeledClass;

	private transient Set attributeEntries;

	private transient Set attributeNames;

	private transient	Collection attributeValues;


	/**
	 * Construct an instance as a DefaultInstance:  the values are put into a HashMap
	 * @param desc the class description
	 */
	public DefaultInstance (MClassDescription desc)
	{
		super (desc);

		if (desc instanceof MModeledClassDescription)
		{
			modeledClass = (MModeledClassDescription) desc;
	
			resetValues();
		}
		else
		{
			// A non-modeled description leaves modeledClass null, so the methods that read it
			// throw NullPointerException on such an instance.
			values = new HashMap(2);
		}
	}

	/**
	 * Create a HashMap sized to the number of
	 * attributes of this class and fill it
	 * with the attributes' default values
	 */
	private void resetValues()
	{
		// Replaces the map rather than clearing it, so clear() also drops the views cached by
		// getAttributes and its siblings.
		values = new HashMap(modeledClass.getAttributeCount());
		//initialize data with default values
		Object value = null;
		Enumeration attE = modeledClass.getAttributes();
		while (attE.hasMoreElements())
		{
			MAttributeDescription attDes = (MAttributeDescription)attE.nextElement();

				values.put(attDes.getAttributeName(), attDes.getDefaultValue());
		}
	}

	/**
	 * Put the given name/value pair into the HashMap.  If the value is <code>null</code>, then
	 * the default value from the attribute description is used.
	 * @param name : String The attribute name
	 * @param value : Object The corresponding value
	 * @throws MException : if no such attribute exists within the class
	 */
	public void set (String name, Object value)
		throws MException
	{
		if (name == null) throw new MException("AESDKJ-0413", "attributeName");
		MAttributeDescription attDesc = modeledClass.getAttribute (name);
		if (attDesc == null)
		{
			// An unknown name is accepted only with a non-null value and an indexable path, and is
			// then routed to the nested member. A null value with an unknown name always throws.
			if (value != null)
			{
				FieldPath fp = new FieldPath(name);
				if (fp.isIndexable())
				{
					this.setNested(fp, name, value);
					return;
				}
			}
			throw new MException("AESDKJ-0487", name);
		}
		if (attDesc.isReadOnly()) throw new MException("AESDKJ-0488", name+'('+modeledClass.getFullName()+')');
		synchronized (valueLock)
		{
			// A null value means "use the default", not explicit null. setNullData is the way to
			// store null.
			if (value == null)
			{
				values.put (name, attDesc.getDefaultValue());
			}
			else
			{
				if (!isValueAssignable(attDesc.getAttributeClassDescription(), value))
				{
					throw new MException("AESDKJ-0490", value, name+'('+modeledClass.getFullName()+')');
				}
				values.put (name, value);
			}
			// Any set removes the attribute from the null list, so isNullData then returns false.
			nullAttributes.removeElement (name);
		}
	}

	/**
	 * Set the attribute's value to the default value.
	 * @param attributeName
	 * @throws MException
	 */
	public void unset (String attributeName)
		throws MException
	{
		MAttributeDescription attDesc = modeledClass.getAttribute (attributeName);
		if (attDesc == null)
		{
			throw new MException("AESDKJ-0487", attributeName);
		}
		synchronized (valueLock)
		{
			values.put (attributeName, attDesc.getDefaultValue());
			nullAttributes.removeElement (attributeName);
		}
	}

	/**
	 * Reset all values to their defaults and clear the null list
	 */
	public void clear()
	{
		synchronized (valueLock)
		{
			resetValues();
			attributeEntries = null;
			attributeNames = null;
			attributeValues = null;
			nullAttributes.clear();
		}
	}

	/**
	 * Get the value corresponding to the attribute name from the HashMap.  If the parsePath flag is true,
	 * then treat the attribute name as a possible dotted name for nested attribute names.
	 * @param attName : String name of corresponding attribute
	 * @param parsePath : flag to set processing of "." in name
	 * @return Object value
	 * @throws MException : if no such attribute exists within the class
	 */
	public Object get (String attName, boolean parsePath)
		throws MException
	{
		// With parsePath false, dotted names are never parsed and must match an attribute exactly.
		if (parsePath)
		{
			FieldPath fp = new FieldPath(attName);
			if (fp.isIndexable())
			{
				return this.getNested (fp, attName);
			}
		}
		if (this.modeledClass.getAttribute(attName) == null) throw new MException("AESDKJ-0487", attName);
		return values.get (attName);
	}

	/**
	 * Get the value corresponding to the attribute name from the HashMap, treating name as a possibly dotted name.
	 * @param attName : String name of corresponding attribute
	 * @return Object value
	 * @throws MException : if no such attribute exists within the class
	 */
	public Object get (String attName) throws MException
	{
		// An exact attribute name takes precedence. Path parsing is tried only when no attribute
		// has that name.
		if (this.modeledClass.getAttribute(attName) == null)
		{
			FieldPath fp = new FieldPath(attName);
			if (fp.isIndexable())
			{
				return this.getNested (fp, attName);
			}
			else
			{
				throw new MException("AESDKJ-0487", attName);
			}
		}
		return values.get (attName);
	}

	/**
	 * Get the value corresponding to the attribute name from the HashMap, catching any exception.
	 * @param attName : String name of corresponding attribute
	 * @param defValue : Object The default value
	 */
	public Object get (String attName, Object defValue)
	{
		try
		{
			return get (attName);
		}
		catch (MException e)
		{
			return defValue;
		}
	}

	/**
	 * Return a <code>MTree</code> with the data in this <code>MInstance</code>,
	 * in the format designated by the argument.
	 * @param mode int message format
	 * @return a MTree as message
	 * @throws MException
	 *
	 */
	public MTree	serialize(int mode)
            throws MException
    {

		com.tibco.sdk.marshalling.Marshaller marshaller = null;


		MClassRegistry reg = this.getClassDescription().getClassRegistry();
		if (reg == null) throw new MException("AESDKJ-0413", "MClassRegistry");

		// Modes 3 to 5 use the text marshaller and modes 1 and 2 use the tree marshaller. Any
		// other mode leaves the marshaller null, and serializeWith then throws.
		if ((mode == 3) ||
			(mode == 4) ||
			(mode == 5))
		{
			marshaller = new com.tibco.sdk.marshalling.TextBodyMarshaller();
		}
		else if ((mode == 2) ||
				 (mode == 1))
		{
			marshaller = new com.tibco.sdk.marshalling.TreeMarshaller();
		}
		else
		{
			marshaller = null;
		}

		return serializeWith(marshaller, mode);
	}

	/**
	 *
	 * Return a <code>MTree</code> with the data in this <code>MInstance</code>,
	 * in the registry's default message format.
	 * @throws MException
	 */
	public MTree	serialize() throws MException
	{
		MClassRegistry reg = this.getClassDescription().getClassRegistry();
		if (reg == null) throw new MException("AESDKJ-0413", "MClassRegistry");

		return serialize(reg.getDefaultMessageForamt());
	}

	/**
	 * Serialize this instance with the given marshaller.
	 * @param marshaller
	 * @param type message format
	 * @return the marshalled tree
	 * @throws MException
	 */
	public	MTree	serializeWith(	com.tibco.sdk.marshalling.Marshaller marshaller,
									int type)
						throws MException
	{
		if (marshaller == null) throw new MException("AESDKJ-0413", "MDataSerializer");

		MTree tree = (MTree) marshaller.marshal(this, type);
		tree.setClassRegistry(this.getClassDescription().getClassRegistry());
		return tree;
	}

	/**
	 * pass kind on
	 */
	@Override
	public int getKind () { return 0; }

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append(super.toString());

	    Vector att = com.tibco.sdk.internal.KeyComparator.sortedVector(modeledClass.getAttributes());
	    int len = att.size();
		if (len > 0) b.append(", values=[");
	    for (int i=0; i< len; i++)
	    {
	    	if (i>0) b.append(", ");
	    	String nm = ((MAttributeDescription)att.elementAt(i)).getAttributeName();
	    	b.append(nm);
	    	b.append("=[");
	    	// The lookup never throws here, because unknown names come back as null.
	    	Object obj = get(nm, null);
			if (obj instanceof byte[])
			{
				// Byte arrays are shown as text in the platform default charset.
				obj = new String((byte[])obj);
			}
			if (obj != null) b.append(obj.toString());
	    	b.append("]");
	    }
		if (len > 0) b.append("]");
	    return b.toString();
    }

	public boolean isNullData (String attName)
	throws MException
    	{
    	if (this.modeledClass.getAttribute(attName) == null) throw new MException("AESDKJ-0487", attName);
		return nullAttributes.contains(attName);
	}

	// set the value corresponding to the attribute name to a null value

	public void	setNullData (String attName)
	throws MException
	{
	    if (this.modeledClass.getAttribute(attName) == null) throw new MException("AESDKJ-0487", attName);
	    	if ( !nullAttributes.contains(attName))
			{
	    		synchronized (valueLock)
	    		{
	      			values.put (attName, null);
	      			nullAttributes.addElement (attName);
	      		}
	       	}
	}

	/**
	 * Return an MTree with the names of the null elements in this MInstance
	 * @return An MTree with the null element names
	 * @throws MException
	 */
	public MTree getNullList()
	throws MException
	{
		// Returns null, not an empty tree, when no attribute is explicitly null.
		if (nullAttributes.size() == 0) return null;
		MTree nl = new MTree("nullList");
		Enumeration nle = nullAttributes.elements();
		while (nle.hasMoreElements()) nl.append( (String) nle.nextElement(), "");
		return nl;
	}

	public Object newAttributeValue (String attributeName)
	throws MConstructionException
	{
		// Throws NullPointerException for an unknown attribute name. Descriptions of unrecognized
		// kinds yield null.
		MClassDescription cd = modeledClass.getAttribute (attributeName).getAttributeClassDescription();

		BaseInstance r;
		if (cd instanceof DefaultSequenceDescription)
			r = new SequenceData ((MSequenceDescription)cd);
		else if (cd instanceof DefaultUnionDescription)
			r = new UnionInstance ((MUnionDescription)cd);
		else if (cd instanceof ModeledClassDescription)
			r = new DefaultInstance (cd);
		else if (cd instanceof MPrimitiveClassDescription)
		{
			return ((MPrimitiveClassDescription)cd).construct();
		}
		else r = null;

		return r;
	}
	
	public Enumeration getAttributes()
	{
		// Views of the current values map are cached. clear() replaces the map and drops these
		// cached views, so they are rebuilt from the new map.
		if (attributeEntries == null)
		{
			attributeEntries = values.entrySet();
		}
		return new com.tibco.sdk.internal.IteratorEnumeration(attributeEntries.iterator());
	}

	public Enumeration getAttributeNames()
	{
		if (attributeNames == null)
		{
			attributeNames = values.keySet();
		}
		return new com.tibco.sdk.internal.IteratorEnumeration(attributeNames.iterator());
	}

	public Enumeration getAttributeValues()
	{
		if (attributeValues == null)
		{
			attributeValues = values.values();
		}
		return new com.tibco.sdk.internal.IteratorEnumeration(attributeValues.iterator());
	}

	/**
	 * The current value of the attribute, or null when it holds none.
	 */
	public Object getAttributeValue(String attributeName) throws MConstructionException
	{
		return values.get(attributeName);
	}

	/**
	 * The names of the attributes explicitly set to null.
	 */
	public Enumeration getNullAttributeNames()
	{
		return nullAttributes.elements();
	}

	private void setNested(FieldPath fp, String attName, Object value) throws MException
	{
		String sf = fp.getSubField();
		String bn = fp.getBaseName();
		// The base name must hold MData. A sequence receives the whole path, while other data
		// receives only the subfield.
		if (this.get(bn) instanceof MData)
		{
			MData md = (MData) this.get(bn); // should be an instance
			if (md instanceof MSequence)
			{
				md.set(attName, value); // sets the member of the sequence indicated by attName, passing in value
			}
			else
			{
				md.set (sf, value);
			}
		}
		else
		{
			throw new MException("AESDKJ-0487", attName); // bad parent base name is not a member data object
		}
	}

	private Object getNested(FieldPath fp, String attName) throws MException
	{
		String sf = fp.getSubField();
		String bn = fp.getBaseName();
		if (this.get(bn) instanceof MData)
		{
			MData md = (MData) this.get(bn);
			if (md instanceof MSequence) // check if baseName is a sequence of Members
			{
				return md.get(attName); // get the member of the sequence indicated by attName
			}
			else
			{
				return md.get(sf);
			}
		}
		else
		{
			throw new MException("AESDKJ-0487", attName); // bad parent base name is not a member data object
		}
	}
	
	public String toXML() throws MException
	{
		// Mode 4 selects the text marshaller, so the returned tree carries a text body.
		MTree tree = this.serialize(4);
		return tree.getTextBody();
	}

}
