/*
 * RepoStandardClass models a repository class object: its family, superclass, attributes,
 * operations and extended properties. It keeps two views in step: the Vectors of
 * RepoClassAttribute and RepoClassOperation wrappers, and the classAssoc that save() hands to the
 * parent's save. The protected constructor rebuilds the wrappers from an Assoc that already
 * exists. The public constructors build a fresh Assoc and set bObjectAdded. Every add, update or
 * delete of an attribute or operation changes both the Vector and the matching "attribute" or
 * "operation" pairs in classAssoc.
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

public
class RepoStandardClass
extends RepoStandardObject
implements RepoInterface 
{
	/**
	 * The Assoc written by save(). It holds "family", "superclass", "operation", "attribute" and
	 * "extendedProperties" pairs, and the extended property methods replace it with the Assoc
	 * their static helpers return.
	 */
	private Assoc classAssoc = null;
	private String family = null;
	/**
	 * Starts as an empty GlobalName, so getSuperClass() and toString() have a value even when no
	 * superclass is set.
	 */
	private GlobalName superClass = new GlobalName();
	/**
	 * RepoClassOperation wrappers in the same order as the "operation" pairs in classAssoc. Names
	 * are checked for uniqueness by the full constructor and createOperation, but not by the
	 * protected constructor.
	 */
	private Vector operations = new Vector();
	/**
	 * RepoClassAttribute wrappers kept in the same order as the "attribute" pairs in classAssoc,
	 * with the same uniqueness rules as operations.
	 */
	private Vector  attributes  = new Vector();

	/**
	 * Returns the field itself rather than a copy, so changes made by the caller land in what
	 * save() writes.
	 */
	protected
	Assoc
	getHighLevelAssoc()
	{
		return this.classAssoc;
	}

	/**
	 * Builds the object from an Assoc read from the repository, with type "class". Unlike the
	 * public constructors it leaves bObjectAdded untouched.
	 */
	protected 
	RepoStandardClass(RepoClient  repoClient,
					  String      name,
					  Assoc       classAssoc)
	throws Exception
	{
		super(repoClient,name,"class");

		try
		{

			this.classAssoc = new Assoc();
			// The Assoc just created is discarded; the field now shares the caller's Assoc, so
			// later edits through this object change that Assoc too.
			this.classAssoc = classAssoc;
			// A family value that is not a String fails the cast with ClassCastException, which
			// the catch below rethrows unchanged.
			this.family =   (String)  this.classAssoc.get("family");

			Object objSuperClass = this.classAssoc.get("superclass");

			// A missing superclass keeps the empty default; a String value is rejected, and only a
			// GlobalName is accepted.
			if (objSuperClass != null )
			{
				if ( objSuperClass instanceof String )
					throw new RepoExceptionObject("class does not have a valid superclass reference ...");

				else if ( !(objSuperClass instanceof GlobalName) )
					throw new RepoExceptionObject("Endpoint has an invalid superclass reference ...");

				else
					this.superClass = ((GlobalName) objSuperClass);
			}

			Object  value =	null;

			int count = classAssoc.getCount();



			// Walks the pairs in order and turns only "attribute" and "operation" pairs whose
			// value is an Assoc into wrappers. Family, superclass and extended property pairs are
			// skipped, and repeated names are kept as they are.
			for ( int i = 0; i < count; i++ )
			{
				AssocPair ap = classAssoc.getNth(i);
				String key =   ap.getName();    // names are always strings

				value   = ap.getValue();

				if ( value instanceof Assoc && key.equals ("attribute"))
				{
					Assoc  attrAssoc = (Assoc) value;
					// Each wrapper receives the owning class name along with its own Assoc.
					RepoClassAttribute	ca = new RepoClassAttribute(repoClient,name,attrAssoc);
					this.attributes.addElement(ca);
				}
				if ( value instanceof Assoc && key.equals ("operation"))
				{
					Assoc opAssoc = (Assoc) value;
					RepoClassOperation cop = new RepoClassOperation(repoClient,name,opAssoc);
					this.operations.addElement(cop);
				}

			}
		}
		catch (Exception e)
		{
			throw e;
		}


	}

	/**
	 * Creates a new <code>RepoStandardClass</code> instance.
	 * Provides a complete constructor for the class user.
	 * All values should be explict with the exception
	 * of the attributes, operations and properties which
	 * may be null, a Vector, or a Hastable
	 *
	 * @param repoClient a <code>RepoClient</code> value
	 * @param objName a <code>String</code> value
	 * @param objectType a <code>String</code> value
	 * @param family a <code>String</code> value
	 * @param superClass a <code>String</code> value
	 * @param operations a <code>Vector</code> value
	 * @param attributes a <code>Vector</code> value
	 * @param properties a <code>Hashtable</code> value
	 * @exception Exception if an error occurs
	 */
	public
	RepoStandardClass(RepoClient  repoClient,
					  String      objName,
					  String      objectType,
					  String      family,
					  String      superClass,
					  Vector      operations,
					  Vector      attributes,
					  Hashtable   properties )
	throws Exception
	{
		// Builds a new class from plain values and fills classAssoc in the order family,
		// superclass, operations, attributes, extended properties.
		super(repoClient,objName,objectType);

		try
		{
			classAssoc = new Assoc();
			this.family = family;
			// A null or empty superclass skips the existence check. Any other name must resolve
			// through objectNodeExists, or RepoReferenceNotFoundException stops construction.
			if (superClass != null && !superClass.equals(""))
			{
				this.superClass = new GlobalName(superClass);

				if ( objectNodeExists(repoClient,superClass) == false)
				{
					throw new RepoReferenceNotFoundException("The superclass reference: " + superClass  +
															 "\nfor class " + objName	+
															 " does not exist ...");
				}
			}

			if (family != null)
				classAssoc.append("family",this.family);
			if (superClass != null)
				classAssoc.append("superclass",this.superClass);
			if (operations != null) 
			{
				Enumeration enumeration = operations.elements();
				while (enumeration.hasMoreElements()) 
				{
					// Each element must be a RepoClassOperation, or the cast throws.
					RepoClassOperation op = (RepoClassOperation) enumeration.nextElement();
					// The check only sees operations already added from this same Vector, so a
					// name repeated in the input throws RepoDuplicateException on its second
					// occurrence.
					if (isDuplicateOperation(op.getName()))
						throw new RepoDuplicateException("Cannot duplicate operations for the class " +
														objName +
														". Duplicate Operation: "+
														op.getName());
					this.operations.addElement(op);
					classAssoc.append("operation",op.getOperationAssoc());
				}
			}
			if (attributes != null) 
			{
				Enumeration enumeration = attributes.elements();
				while (enumeration.hasMoreElements()) 
				{
					// Attributes follow the same rule: each must be a RepoClassAttribute, and a
					// name repeated in the input throws on its second occurrence.
					RepoClassAttribute attr = (RepoClassAttribute) 
												enumeration.nextElement();
					if (isDuplicateAttribute(attr.getName()))
						throw new RepoDuplicateException(
														"Cannot duplicate attributes for the class " +
														objName +
														". Duplicate Attribute: "+
														attr.getName());

					this.attributes.addElement(attr);
					classAssoc.append("attribute",
									  attr.getAttributeAssoc());
				}
			}
			if (properties != null)
			{
				Enumeration enumeration = properties.keys();
				while (enumeration.hasMoreElements())
				{
					// Keys and values must be Strings. Each property becomes its own
					// "extendedProperties" pair holding a name/value Assoc, in the order the
					// Hashtable enumerates its keys.
					String key = (String) enumeration.nextElement();
					String value = (String) properties.get(key);
					Assoc   epAssoc = new Assoc();
					epAssoc.append("name",key);
					epAssoc.append("value",value);
					classAssoc.append("extendedProperties",
									  epAssoc);
				}

			}
			// Set only after every step above has succeeded, so a thrown exception leaves it
			// unset.
			this.bObjectAdded = true;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

    /**
     * Creates a new <code>RepoStandardClass</code> instance with only
	 * a family set.
     *
     * @param repoClient a <code>RepoClient</code> value
     * @param name a <code>String</code> value
     * @param objectType a <code>String</code> value
     * @param family a <code>String</code> value
     * @exception Exception if an error occurs
     */
    public
	RepoStandardClass(RepoClient  repoClient,
					  String      name,
					  String      objectType,
					  String      family )
	throws Exception
	{
		super(repoClient,name,objectType);
		try
		{

			// Gives the object an empty Assoc; a null family adds no pair at all.
			this.classAssoc = new Assoc();
			this.family = family;
			if (family != null)
				classAssoc.append("family",this.family);
			this.bObjectAdded = true;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public
	String
	toString()
	{
		// Adds family, superclass, attribute and operation lines to the parent's text.
		String temp = super.toString();
		temp       += "family      = " + this.family + "\n";
		temp       += "superclass  = " + this.superClass + "\n";
		temp       += "attributes  = " + this.attributes.toString() + "\n";
		temp       += "operations  = " + this.operations.toString() + "\n";
		return temp;
	}

	/**
	 * Linear search with exact, case-sensitive equals. A null argument returns false. Any
	 * exception, such as a stored attribute with a null name, is rethrown as a RepoExceptionObject
	 * carrying the original class and message.
	 */
	public
	boolean
	isDuplicateAttribute(String name)
	throws Exception
	{
		try {
			Enumeration enumeration = attributes.elements();
			while (enumeration.hasMoreElements()) {
				RepoClassAttribute rca = (RepoClassAttribute)
											enumeration.nextElement();
				if (rca.getName().equals(name))
					return true;
			}
			return false;
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.isDuplicateAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}


	}
	/**
	 * Same search as isDuplicateAttribute, run over the operations Vector.
	 */
	public
	boolean
	isDuplicateOperation(String name)
	throws Exception
	{
		try {
			Enumeration enumeration = operations.elements();
			while (enumeration.hasMoreElements()) {
				RepoClassOperation rco = (RepoClassOperation)
											enumeration.nextElement();
				if (rco.getName().equals(name))
					return true;
			}
			return false;
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.isDuplicateOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}


	}

	public
	String
	getFamily()
	{
	    return  this.family;
	}

	public
	String
	getSuperClass()
	{
		// Returns the text of the empty default GlobalName when no superclass has been set.
		return this.superClass.toString();
	}

	public
	void
	setSuperClass(String superClass)
	throws Exception
	{
		try
		{
			// Both the null check and the existence check run before any field changes, so a
			// failure leaves the old superclass in place.
			if (superClass == null )
				throw new RepoException("Cannot assign a NULL value to the super class ...");
			else
			{
				if ( objectNodeExists(this.getRepoClient(),superClass) == false)
				{
					throw new RepoReferenceNotFoundException("The superclass reference: " + superClass  +
															 "\nfor class " + this.getGlobalName()	+
															 " does not exist ...");
				}

				this.superClass = new GlobalName(superClass);
				// Any existing pair is removed first, so the new value is not added next to the
				// old one.
				if (this.classAssoc.get("superclass") != null)
					this.classAssoc.remove("superclass");
				classAssoc.append("superclass",this.superClass);
			}

		}
		catch (Exception e)
		{
			throw e;
		}
	}


	public
	Vector
	getAttributes()
	{
		// Returns null instead of an empty Vector. Otherwise it returns the internal Vector, and
		// changes made through it are not mirrored in classAssoc.
		if (attributes.isEmpty())
			return null;
		else
			return this.attributes;
	}

	/**
	 * Returns the first attribute whose name equals the argument exactly, or null when none
	 * matches.
	 */
	public
	RepoClassAttribute
	getAttribute(String attributeName)
	throws Exception
	{
		try
		{
			Enumeration enumeration = attributes.elements();
			while (enumeration.hasMoreElements()) {
				RepoClassAttribute rca = (RepoClassAttribute) enumeration.nextElement();
				if (rca.getName().equals(attributeName))
					return rca;
			}
			return null;
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.getAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}

	}

	public
	Vector
	getOperations()
	{
		// Follows the same null-when-empty rule as getAttributes.
		if (operations.isEmpty())
			return null;
		else
			return this.operations;
	}

	/**
	 * Returns the first operation with an exactly matching name, or null.
	 */
	public
	RepoClassOperation
	getOperation(String operationName)
	throws Exception
	{
		try
		{
			Enumeration enumeration = operations.elements();

			while (enumeration.hasMoreElements())
			{
				RepoClassOperation rco = (RepoClassOperation) enumeration.nextElement();
				if (rco.getName().equals(operationName))
					return rco;
			}
			return null;
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.getOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}


	}

    public
	void
	save()
	throws Exception
	{

		try
		{
			// validate() runs before writing so that a failed check stops the save; here it
			// performs no checks.
			this.validate();
			super.save(classAssoc);
		}
		catch (Exception e)
		{
			throw e;
		}

	}
    public
	void
	validate()
	throws Exception
	{


	}
    public
	String
	getExtendedProperty(String ep)
	throws Exception
	{

		try
		{
			String epValue = null;
			// Reads the value from the "extendedProperties" pairs of classAssoc through the
			// parent's static helper.
			return RepoStandardObject.getExtendedProperty(classAssoc,ep);
		}
		catch (Exception e)
		{
			throw e;
		}

	}
	public
	Hashtable
	getExtendedProperties()
	throws Exception
	{

		try
		{
			Hashtable ht = new Hashtable();

			// Delegates to the parent's static helper over classAssoc; the local Hashtable is not
			// used.
			return RepoStandardObject.getExtendedProperties(classAssoc);
		}
		catch (Exception e)
		{
			throw e;
		}

	}
	public
	void
	createExtendedProperty(String epName, String epValue)
	throws Exception
	{
		try
		{
			// The helper returns the Assoc to keep, so it is stored back into classAssoc; update
			// and delete below follow the same pattern.
			classAssoc = RepoStandardObject.createExtendedProperty(classAssoc,epName,epValue);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public
	void
	updateExtendedProperty(String epName, String epValue)
	throws Exception
	{
		try
		{
			classAssoc = RepoStandardObject.updateExtendedProperty(classAssoc,epName,epValue);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public
	void
	deleteExtendedProperty(String epName)
	throws Exception
	{
		try
		{
			classAssoc = RepoStandardObject.deleteExtendedProperty(classAssoc,epName);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public
	void
	createAttribute(RepoClassAttribute newAttr)
	throws Exception
	{
		try
		{
			// A matching name throws inside the try, and the catch wraps it again, so callers see
			// a RepoExceptionObject whose message includes the inner one.
			String name = newAttr.getName();
			Enumeration enumeration = attributes.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassAttribute rca = (RepoClassAttribute) enumeration.nextElement();
				if (rca.getName().equals(name))
					throw new RepoExceptionObject("A class attribute with the name " +
												  name +
												  " already exists.  Attributes cannot be duplicated");

			}

			// Adds to both the Vector and classAssoc, so the two views keep the same order.
			attributes.addElement(newAttr);
			classAssoc.append("attribute",newAttr.getAttributeAssoc());
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.createAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	public
	void
	createOperation(RepoClassOperation newOp)
	throws Exception
	{
		try
		{
			String name = newOp.getName();
			Enumeration enumeration = operations.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassOperation rco = (RepoClassOperation) enumeration.nextElement();
				// This RepoDuplicateException is converted by the catch below into a
				// RepoExceptionObject.
				if (rco.getName().equals(name))
					throw new RepoDuplicateException(
													 "A class operation with the name " +
													 name +
													 " already exists.  Operations cannot be duplicated");

			}

			operations.addElement(newOp);
			this.classAssoc.append("operation",newOp.getOperationAssoc());
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.createOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	public
	void
	deleteOperation(String  operationName)
	throws Exception
	{
		try
		{
			// An unknown name is a no-op rather than an error.
			RepoClassOperation rco = this.getOperation(operationName);
			if (rco != null)
				this.deleteOperation(rco);
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.deleteOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	/**
	 * Removes rco when a stored operation has its name, then rebuilds the "operation" pairs. For
	 * example, with A, B, C deleting B gives size 3 and a Vector of A, C; three remove calls clear
	 * the old pairs, then A and C are appended again.
	 */
	public
	void
	deleteOperation(RepoClassOperation rco)
	throws Exception
	{
		try
		{
			String name = rco.getName();
			// Captured before removal so the remove loop runs once for every pair that was in
			// classAssoc.
			int size = this.operations.size();
			Enumeration enumeration = operations.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassOperation operation = (RepoClassOperation)
											enumeration.nextElement();
				if (operation.getName().equals(name))
				{
					operations.removeElement(rco);
				}
			}
			for (int i = 0 ; i < size ; i++ )
			{
				this.classAssoc.remove("operation");
			}
			enumeration = operations.elements();
			while (enumeration.hasMoreElements())
			{
				RepoClassOperation operation = (RepoClassOperation) enumeration.nextElement();
				this.classAssoc.append("operation",operation.getOperationAssoc());
			}
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.deleteOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	/**
	 * Replaces the operation with rco's name and moves it to the end. Tracing A, B, C and updating
	 * B: at index 1, B is removed and rco is appended, giving A, C, B. At index 2 the enumeration
	 * meets rco, which matches again and is re-placed at the end, and then the enumeration ends.
	 * The "operation" pairs are rebuilt in that order, and a name that is not found is not added.
	 */
	public
	void
	updateOperation(RepoClassOperation rco)
	throws Exception
	{
		try
		{
			String name = rco.getName();
			int size = this.operations.size();
			Enumeration enumeration = operations.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassOperation operation = (RepoClassOperation)
											enumeration.nextElement();
				if (operation.getName().equals(name))
				{
					operations.removeElement(operation);
					operations.addElement(rco);
				}
			}
			for (int i = 0 ; i < size ; i++ )
			{
				this.classAssoc.remove("operation");
			}
			enumeration = operations.elements();
			while (enumeration.hasMoreElements())
			{
				RepoClassOperation operation = (RepoClassOperation) enumeration.nextElement();
				this.classAssoc.append("operation",operation.getOperationAssoc());
			}
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.updateOperation() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	public
	void
	deleteAttribute(String  attributeName)
	throws Exception
	{
		try
		{
			// A missing attribute name is a no-op.
			RepoClassAttribute rca = this.getAttribute(attributeName);
			if (rca != null)
				this.deleteAttribute(rca);
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.deleteAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	/**
	 * Works like deleteOperation(RepoClassOperation): drop the attribute from the Vector, clear
	 * one "attribute" pair per prior element, then re-append the rest in Vector order.
	 */
	public
	void
	deleteAttribute(RepoClassAttribute rca)
	throws Exception
	{
		try
		{
			String name = rca.getName();
			int size = this.attributes.size();
			Enumeration enumeration = attributes.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassAttribute attribute = (RepoClassAttribute)
											enumeration.nextElement();
				if (attribute.getName().equals(name))
				{
					attributes.removeElement(rca);
				}
			}
			for (int i = 0 ; i < size ; i++ )
			{
				this.classAssoc.remove("attribute");
			}
			enumeration = attributes.elements();
			while (enumeration.hasMoreElements())
			{
				RepoClassAttribute attribute = (RepoClassAttribute) enumeration.nextElement();
				this.classAssoc.append("attribute",attribute.getAttributeAssoc());
			}
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.deleteAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}

	/**
	 * Works like updateOperation. For attributes X, Y, updating X leaves the Vector as Y, X, and
	 * the "attribute" pairs are rebuilt in that order; an unknown name changes nothing.
	 */
	public
	void
	updateAttribute(RepoClassAttribute rca)
	throws Exception
	{
		try
		{
			String name = rca.getName();
			int size = this.attributes.size();
			Enumeration enumeration = attributes.elements();

			while (enumeration.hasMoreElements()) {
				RepoClassAttribute attribute = (RepoClassAttribute)
											enumeration.nextElement();
				if (attribute.getName().equals(name))
				{
					this.attributes.removeElement(attribute);
					this.attributes.addElement(rca);
				}
			}
			for (int i = 0 ; i < size ; i++ )
			{
				this.classAssoc.remove("attribute");
			}
			enumeration = attributes.elements();
			while (enumeration.hasMoreElements())
			{
				RepoClassAttribute attribute = (RepoClassAttribute) enumeration.nextElement();
				this.classAssoc.append("attribute",attribute.getAttributeAssoc());
			}
		}
		catch (Exception e)
		{
			throw new RepoExceptionObject("Exception in RepoStandardClass.updateAttribute() ...\n" +
										  e.getClass()+
										  ": \n" +e.getMessage());
		}
	}
}
