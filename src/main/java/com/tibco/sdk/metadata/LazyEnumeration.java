package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 *  Abstract class LazyEnumeration.  This is the common base class for enumerations
 *  over collections that return objects such as attributes, operations,
 *  and extended properties.  It provides an enumeration interface over an <code>Enumeration</code>
 *  returned by the subclass method <code>createInner</code>, which is called by the constructor.
 *  The inner enumeration is built from the ModeledClassDescription -- the owner class of the collection of objects
 *  specified in the <code>createInner</code> method.
 */

abstract class LazyEnumeration implements Enumeration
{
	ModeledClassDescription	owner;
	Enumeration inner;

	/**
	 * Constructor for LazyEnumeration.  Stores the owner and creates the inner enumeration.
	 * @param owner the class description owning the collection
	 */
	protected LazyEnumeration( ModeledClassDescription owner )
	{
		this.owner = owner;
		this.inner = createInner();
	}

	/**
	 * Returns true if the collection has more elements.
	 * @return boolean true if there are more elements in the collection
	 */
	public boolean hasMoreElements()
	{
		// A null inner enumeration behaves as empty. nextElement does not guard null the same way.
		return (inner != null && inner.hasMoreElements()) ? true : false;
	}

	/**
	 * Returns the next object in the the collection.
	 * @return Object the next object in the the collection
	 */
	public Object nextElement()
	{
			return inner.nextElement();
	}

	/**
	 * Abstract method, used to create the enumeration over the collection of objects, returned by the subclasses.
	 * This is called by the constructor.
	 * @return Enumeration the inner enumeration, may be null
	 */
	abstract Enumeration createInner();
}
