/*
 * Describes one end of an association: a role name, the class at that end, min and max
 * multiplicity, an association type of 0, 1 or 2, a navigable flag and key attributes. The
 * endpoint class is given either directly or as a name that getEndpointClass looks up in the
 * registry on first use and then caches. Key attributes given as names are replaced by their
 * attribute descriptions on the first getKeyAttributes call that can resolve them. The
 * multiplicity setters check each bound against the other only once both are set, so the
 * constructors set min before max.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MRuntimeException;

import java.util.Enumeration;
import java.util.Vector;

class DefaultAssociationEndpointDescription extends MetaBase implements MAssociationEndpointDescription
{
	String roleName;
	boolean navigable;
	Vector keyAttributes;
	String endpointClassName = null;
	MModeledClassDescription endpointClass;

	/**
	 * Sentinel for a bound not yet set; while the other bound holds it, a setter skips every range
	 * check.
	 */
	private static	int	UNSPECIFIED = -2;

	int minMultiplicity = UNSPECIFIED;
	int maxMultiplicity = UNSPECIFIED;
	int associationType = UNSPECIFIED;

	/**
	 * The min and max multiplicity are stored from their respective arguments.
	 */
	public DefaultAssociationEndpointDescription	(	MClassRegistry dc,
			String roleName,
			MModeledClassDescription endpointClass,
			int minMultiplicity,
			int maxMultiplicity,
			int associationType,
			boolean navigable,
			Vector keyAttributes )
	{
		super(dc);
		this.roleName = roleName;

		this.endpointClass = endpointClass;

		this.setAssociationType( associationType );

		// Max is still UNSPECIFIED here, so min is stored unchecked, and setting max next
		// validates the pair.
		this.setMinMultiplicity(minMultiplicity);
		this.setMaxMultiplicity(maxMultiplicity);

		this.navigable = navigable;

		// A copy is kept, so resolving names later does not alter the caller's vector; null gives
		// an empty list.
		this.keyAttributes = (keyAttributes == null) ?
				new Vector(7) :
				new Vector(keyAttributes);
	}

	public DefaultAssociationEndpointDescription	(	MClassRegistry dc,
			String roleName,
			String endpointClassName,
			int minMultiplicity,
			int maxMultiplicity,
			int associationType,
			boolean navigable,
			Vector keyAttributes )
	{
		super(dc);
		this.roleName = roleName;

		this.endpointClassName = endpointClassName;

		this.setAssociationType( associationType );

		this.setMinMultiplicity(minMultiplicity);
		this.setMaxMultiplicity(maxMultiplicity);

		this.minMultiplicity = minMultiplicity;

		this.navigable = navigable;

		this.keyAttributes = (keyAttributes == null) ?
				new Vector(7) :
				new Vector(keyAttributes);
	}

	public MModeledClassDescription getEndpointClass()
	{
		// If the registry lookup gives null, the field stays null and the next call tries again.
		if (endpointClass == null)
		{
			MClassRegistry	dc = (MClassRegistry) getContext();
			endpointClass = (MModeledClassDescription) dc.getClassDescription( endpointClassName );
		}
		return endpointClass;
	}

	public void setAssociationType( int type )
	{
		if (	(type != 0) &&
				(type != 1) &&
				(type != 2) )
		{
			throw new MRuntimeException("AESDKJ-0483", Integer.toString(type)+"(association type)");
		}
		associationType = type;
	}

	public void setMinMultiplicity( int value )
	{
		int	maxValue = getMaxMultiplicity();
		// Once max is set, min must be -1 or non-negative, and when max is not -1 it must be
		// non-negative and at most max: with max 5, a min of 6 or -1 throws.
		if (maxValue != UNSPECIFIED) //not in construction stage
		{
			if (value != -1)
			{
				if (value < 0)
				{
					throw new MRuntimeException("AESDKJ-0508", Integer.toString(value));
				}
			}
			if (maxValue != -1)
			{
				if ((value == -1) || (value > maxValue))
				{
					throw new MRuntimeException("AESDKJ-0485", Integer.toString(value), Integer.toString(maxValue));
				}
			}
		}
		minMultiplicity = value;
	}

	public void setMaxMultiplicity( int value )
	{
		int	minValue = getMinMultiplicity();
		// Once min is set, a max of -1 passes unchecked; any other max must be non-negative and at
		// least min, and a min of -1 rejects all of them: with min 2, a max of 1 throws.
		if (minValue != UNSPECIFIED) //not in the construction stage
		{
			if (value != -1)
			{
				if (value < 0)
				{
					throw new MRuntimeException("AESDKJ-0509", Integer.toString(value));
				}
				if (value != -1)
				{
					if ((minValue == -1) || (value < minValue))
					{
						throw new MRuntimeException("AESDKJ-0485", Integer.toString(minValue), Integer.toString(value));
					}
				}
			}
		}
		maxMultiplicity = value;
	}

	public String getRoleName()
	{
		return roleName;
	}
	public int getMinMultiplicity()
	{
		return minMultiplicity;
	}
	public int getMaxMultiplicity()
	{
		return maxMultiplicity;
	}

	public int getAssociationType()
	{
		return associationType;
	}


	public boolean isNavigable()
	{
		return navigable;
	}

	public Enumeration getKeyAttributes()
	{
		synchronized (keyAttributes)
		{
			Enumeration keyed = keyAttributes.elements();
			// Only the first element is tested, so the vector is taken to hold all names or all
			// descriptions.
			if (keyed.hasMoreElements())
			{
				Object o = keyed.nextElement();
				if (! (o instanceof MAttributeDescription))
				{
					// key attributes are still held as names: resolve them to descriptions
					MModeledClassDescription cd = getEndpointClass();
					if (cd == null)
					{
						// The names are left in place so a later call can resolve them.
						return new Vector(0).elements();
					}
					Vector att = new Vector(7);
					while (true)
					{
						String name = o.toString();
						MAttributeDescription d = cd.getAttribute( name );
						// Names with no matching attribute in the endpoint class are dropped.
						if (d != null)
						{
							att.addElement(d);
						}
						if (!keyed.hasMoreElements())
						{
							break;
						}
						o = keyed.nextElement();
					}
					// Storing the resolved vector means later calls find descriptions and skip
					// this loop.
					keyAttributes = att;
				}
			}
		}
		return keyAttributes.elements();
	}
	public MAttributeDescription getKeyAttribute( String name )
	{
		MAttributeDescription ad = null;
		// Linear search by name; gives null when nothing matches or the key attributes cannot be
		// resolved.
		Enumeration keyed = getKeyAttributes();
		while (keyed.hasMoreElements())
		{
			ad = (MAttributeDescription)keyed.nextElement();
			if (ad.getAttributeName().equals(name))
			{
				return ad;
			}
		}
		return null;
	}

	String getEndpointFullName()
	{
		// An unresolved class yields an empty string, and nothing is cached, so a later call can
		// retry.
		if (endpointClassName == null)
		{
			MModeledClassDescription cd = getEndpointClass();
			if (cd == null)
			{
				return "";
			}
			endpointClassName = cd.getFullName();
		}
		return endpointClassName;
	}

	@Override
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("role=");
		b.append( getRoleName() );
		b.append(", class=");
		// Called for its side effect of resolving the endpoint class into the field read next.
		getEndpointClass();
		if (endpointClass == null)
		{
			b.append("null");
		}
		else
		{
			b.append(endpointClass.getShortName());
		}
		b.append(", min-multiplicity=");
		b.append( getMinMultiplicity() );
		b.append(", max-multiplicity=");
		b.append( getMaxMultiplicity() );
		b.append(", association-type=");
		// setAssociationType limits the type to 0, 1 or 2, the indexes used here.
		b.append(associationTypeNames[getAssociationType()]);
		b.append(", is-navigable=");
		b.append( isNavigable() );
		//need to get the key attibutes as names, not the descriptions
		b.append(", key-attributes=[");
		boolean first = true;
		// getKeyAttributes resolves names first, so each element here can be cast to an attribute
		// description.
		Enumeration keyed = getKeyAttributes();
		while (keyed.hasMoreElements())
		{
			MAttributeDescription d = (MAttributeDescription) keyed.nextElement();
			if (first)
			{
				first = false;
			}
			else
			{
				b.append(", ");
			}
			b.append(d.getAttributeName());
		}
		b.append("]");

		return b.toString();
	}

	public synchronized boolean isOK ()
	{
		if ( getEndpointClass() == null ) return false;
		return true;
	}


	public synchronized boolean isOK (StringBuffer result)
	{
		if ( isOK () ) return true;
		result.append ("\nError for MDefaultAssociationEndpointDescription: " + roleName );
		if ( endpointClass == null ) result.append("\nEndpointClass is null, its string value is" + endpointClassName );
		return false;
	}
}
