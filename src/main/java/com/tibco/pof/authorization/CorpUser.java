/*
 * Describes a user read from a corporate repository: several name forms, a GUID, the repository it
 * came from, and properties read one at a time or as a Map. Property reads may need a repository
 * connection, so only they declare AllocationException and ServerNotAvailableException.
 */
package com.tibco.pof.authorization;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Map;

/**
 * Representation of a corp User.
 */
public interface CorpUser
extends Comparable {

	/**
	 * Returns the name of the user in the corp repository.
	 * Unique identifier of user within the corporate repository.
	 * This value is persisted in the associated corporate repository
	 *
	 * @return the corp user name
	 */
	String getID();
	
	/**
	 * Returns the name of the user in the corp repository.
	 * Unique identifier of user within the corporate repository.
	 * This value is persisted in the associated corporate repository
	 *
	 * @return the corp user name
	 */
	String getName();
	String getPofName();
	String getDisplayName();

	/**
	 * Returns the system internal unique GUID of the EmblemRepository user.
	 * This value is persisted in the associated corporate repository.
	 *
	 * @return the guid
	 */
	String getGuid();

	/**
	 * Return a reference to the repository that this object is associated with.
	 * This value is not stored in the corporate repository. Rather it is set at
	 * runtime when the repository that the object came from is known.
	 * 
	 * @return the corporate repository.
	 */
	CorporateRepository getCorporateRepository();

	/**
	 * Look up a corp user property by property name.
	 *
	 * @param propertyName the specified property name
	 * @return the specified property value
	 */
	String getProperty(String propertyName)
		throws AllocationException, ServerNotAvailableException;

	/**
	 * Return all properties of this user.
	 * @return Map all properties.
	 */
	Map getProperties()
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Redeclared so that equality is part of the user contract. Because CorpUser is also
	 * Comparable, equals should agree with compareTo, and hashCode should follow equals, as the
	 * Java contracts expect.
	 */
	@Override
	boolean equals(Object other);
}
