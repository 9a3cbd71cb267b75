/*
 * Declares group access over corporate repositories, together with the CorpRuntime lifecycle.
 * Groups can be fetched by ID, name or GUID, listed in full or as roots, listed as the groups that
 * contain a given group, or searched with a '*' pattern. Every method may throw
 * ServerNotAvailableException, so callers must handle an unreachable repository on each call.
 * recacheGroups clears cached groups so that later lookups read the repository again.
 */
package com.tibco.pof.authorization;

import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Collection;
import java.util.Iterator;

/**
 * The Collection and Iterator results are raw types with no element type, so callers cast each
 * element to Group.
 */
public interface CorpGroupCollection extends CorpRuntime {

	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	// Group and Group Vector Related Methods
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------

	/**
	 * Clears the cache and reloads the groups from repository.
	 * Should be done whenever a conflict is detected by an action running repeatedly.
	 *
	 * @throws ServerNotAvailableException
	 */
	void recacheGroups() throws ServerNotAvailableException;

	/**
	 * Returns all groups from the corporate repository. Does not return groups
	 * that are not allowed to be part of a PofIS group.
	 *
	 * @return a collection of {@link Group}
	 * @throws ServerNotAvailableException
	 */
	Collection getGroups() throws ServerNotAvailableException;

	/**
	 * Search all groups in the EmblemRepository.
	 * groupNamePattern can use a '*' wildcard to match multiple groups.
	 *
	 * @param groupNamePattern	can use a '*' wildcard to match multiple groups.
	 * @return the iterator of groups.
	 * @throws ServerNotAvailableException
	 */
	Iterator searchGroups(String groupNamePattern) throws ServerNotAvailableException;

	/**
	 * Gets all groups to which the Group group belongs.
	 *
	 * @param group a group for which groups are requested.
	 * @return a collection of {@link Group}
	 * @throws ServerNotAvailableException
	 */
	Collection getGroups(Group group) throws ServerNotAvailableException;

	/**
	 * Gets group by its corp group ID.
	 *
	 * @param corpGroupID the ID of a group.
	 * @return the group whose corp group ID is corpGroupID.
	 * @throws ServerNotAvailableException
	 */
	Group getGroupByID(String corpGroupID) throws ServerNotAvailableException;

	/**
	 * Overload of getGroupByID with an extra refreshCache flag; what the flag does to the cache is
	 * left to the implementation.
	 */
	Group getGroupByID(String corpGroupID, boolean refreshCache) throws ServerNotAvailableException;

	/**
	 * Gets group by its corp group name.
	 *
	 * @param corpGroupName the name of a group.
	 * @return the group whose corp group name is corpGroupName.
	 * @throws ServerNotAvailableException
	 */
	Group getGroupByName(String corpGroupName) throws ServerNotAvailableException;
	/**
	 * Overload of getGroupByName adding the refreshCache flag, the same pattern as the ID lookup.
	 */
	Group getGroupByName(String corpGroupName, boolean refreshCache) throws ServerNotAvailableException;

	/**
	 * Gets group by its corp group guid.
	 *
	 * @param corpGroupGuid the guid of a group.
	 * @return the group whose corp group guid is corpGroupGuid.
	 * @throws ServerNotAvailableException
	 */
	Group getGroupByGuid(String corpGroupGuid) throws ServerNotAvailableException;
	/**
	 * Overload of getGroupByGuid adding the refreshCache flag, matching the ID and name lookups.
	 */
	Group getGroupByGuid(String corpGroupGuid, boolean refreshCache) throws ServerNotAvailableException;

	/**
	 * Gets all root groups of this repository.
	 * 
	 * @return Collection all root groups of this repository.
	 */
	Collection getRootGroups() throws ServerNotAvailableException;
	
}
