/*
 * Declares read access to one end of an association: its class, role name, multiplicity bounds,
 * association type, navigability and key attributes.
 */
package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
  * An interface to the properties of one endpoint (end) of a bidirectional class to
  * class association relationship.
  */
public interface MAssociationEndpointDescription extends MMetaDescription
{
	public static final int M_INFINITY							= -1;
	public static final int M_ASSOCIATION_BY_REFERENCE			= 0;
	public static final int M_ASSOCIATION_BY_CONTAINMENT		= 1;
	public static final int M_ASSOCIATION_BY_CONSTRAINT_REF		= 2;

	/**
	 * Names follow the type codes in order, so
	 * associationTypeNames[M_ASSOCIATION_BY_CONSTRAINT_REF] is BY-CONSTRAINT-REFERENCE.
	 */
	public static String[]associationTypeNames = { "BY-REFERENCE",
												   "BY-CONTAINMENT",
												   "BY-CONSTRAINT-REFERENCE" };

	public MModeledClassDescription getEndpointClass();
	public String getRoleName();
	public int getMinMultiplicity();
	public int getMaxMultiplicity();
	public int getAssociationType();
	public boolean isNavigable();
	public Enumeration getKeyAttributes();
	public MAttributeDescription getKeyAttribute(String keyName);
}
