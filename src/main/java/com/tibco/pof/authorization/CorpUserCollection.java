/*
 * Declares user lookup over one or more corporate repositories, together with the CorpRuntime
 * lifecycle. Users can be searched by pattern with a size limit, fetched by corp ID or by name,
 * checked for validity, and traced back to the repository that supplied them. Their properties can
 * be read by user name. Calls that reach a repository declare AllocationException and
 * ServerNotAvailableException, and recacheCorpUsers drops cached users so later reads go back to
 * the repository.
 */
package com.tibco.pof.authorization;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * getUserByCorpID, getUserByName, getCorpRepoForUserName, getCorpRepoForCorpUserID and
 * getUserProperties can all return null, so callers must check for it. getUsersByName returns a
 * collection that may be empty but is never null. A name lookup without a repository ID searches
 * every corporate repository, so one name can match users in several repositories; getUsersByName
 * returns all of them. searchUsers returns user objects where searchCorpUserNames returns names,
 * which saves a second lookup per name when properties are needed.
 */
public interface CorpUserCollection
extends CorpRuntime {

	/**
	 * Clears the cache and reloads the users from repository.
	 * Should be done whenever a conflict is detected by an action running repeatedly.
	 *
	 * @throws ServerNotAvailableException when repository is unreachable
	 */
	void recacheCorpUsers()
	throws ServerNotAvailableException;

	/**
	 * Search all users in the EmblemRepository by search pattern.
	 *
	 * @param searchPattern	the pattern to search the corp user names.
	 * @param sizeLimit the max number of corp users to return. value 0 means unlimited.
	 * @return the iterator of corp user names.
	 */
	Iterator searchCorpUserNames(String searchPattern, int sizeLimit)
			throws AllocationException, ServerNotAvailableException;
	
	/**
	 * Takes the same arguments and throws the same exceptions as searchCorpUserNames; the
	 * documented convention there is that a sizeLimit of 0 means no limit. The returned Iterator
	 * is raw, so callers cast each element.
	 */
	Iterator searchPofUserNames(String searchPattern, int sizeLimit)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Search all users in the EmblemRepository by search pattern.
	 *
	 * @param searchPattern	the pattern to search the names of the corp users.
	 * @param sizeLimit the max number of corp users to return. value 0 means unlimited.
	 * @return the iterator of corp users.
	 */
	Iterator searchUsers(String searchPattern, int sizeLimit)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up a corp user by corp user ID of the corp user.
	 *
	 * @param corpUserID the corp user ID of the corp user
	 * @return a corp user of the identified corpUserID. Returns null if user is not found.
	 */
	CorpUser getUserByCorpID(String corpUserID)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up a corp user by POF name of the corp user.
	 *
	 * @param userName the user name of the corp user
	 * @return a corp user of the identified name. Returns null if user is not found.
	 */
	CorpUser getUserByName(String userName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up a corp user by user name of the corp user.
	 *
	 * @param userName the user name of the corp user
	 * @param repositoryID the UID or GUID of the corpRepo to search user in. Can be null. If null, all available corp repositories will be searched.
	 * @return a corp user of the identified name. Returns null if user is not found.
	 */
	CorpUser getUserByName(String userName, String repositoryID)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up a list of users by user name of the corp user from all available corp repos.
	 *
	 * @param userName the user name of the corp user
	 * @return a list of corp users with the given name. Never returns null.
	 */
	Collection getUsersByName(String userName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Is user name valid in a corp repository.
	 *
	 * @param userName the user name of the corp user
	 * @return a Boolean
	 *		<br> true if user name is valid in a corp repository, false if not.
	 *		<table border="1" cellpadding="2" cellspacing="0">
	 *      <tr><td><b>condition</b></td><td><b>result</b></td></tr>
	 *      <tr><td>RepositoryType == POF</td><td>true</td></tr>
	 *      <tr><td>RepositoryType == LDAP and a match found for user name</td><td>true</td></tr>
	 *      <tr><td>RepositoryType == LDAP and no match found for user name</td><td>false</td></tr>
	 *      </table>
	 */
	boolean isValidCorpUser(String userName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Is user name valid in a specific corp repository.
	 *
	 * @param userName the user name of the corp user
	 * @param repositoryuID the uID of the corp repository it should be valid in.
	 * @return a Boolean
	 *		<br> true if user name is valid in a corp repository, false if not.
	 */
	boolean isValidCorpUser(String userName, String repositoryuID)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Determines if the user with supplied user name was created from a corp repository and returns that repo. 
	 *
	 * @param userName user name to look up
	 * @return the corp repo for this user name.
	 *		<br> null if no corp repo has a user with this user name.
	 */
	CorporateRepository getCorpRepoForUserName(String userName)
			throws AllocationException, ServerNotAvailableException;


	/**
	 * Gets the corp repo from which this user was created.
	 *
	 * @param corpUserID user to look up
	 * @return the corp repo the corp User came from. Null if user not found for repo.
	 */
	CorporateRepository getCorpRepoForCorpUserID(String corpUserID)
			throws AllocationException, ServerNotAvailableException;




	/**
	 * Looks up a corp user's property.
	 *
	 * @param userName the user name of the corp user
	 * @param propertyName the specified property name of the corp user
	 * @return the specified property value of the corp user
	 */
	String getUserProperty(String userName, String propertyName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up the properties of a corp user.
	 *
	 * @param userName the user name of the corp user
	 * @return the properties of the corp user.
	 *		<br>Returns null if there are no properties found.
	 */
	Map getUserProperties(String userName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Looks up the property names of a corp user.
	 *
	 * @param userName the user name of the corp user
	 * @return the property names of the corp user
	 */
	Collection getUserPropertyNames(String userName)
			throws AllocationException, ServerNotAvailableException;

	/**
	 * Find if a corp user has the specified property.
	 *
	 * @param userName the user name of the corp user
	 * @param propertyName the specified property name of the corp user
	 * @return a Boolean
	 *		<br> true if the property exist for the user, false if not.
	 */
	boolean userPropertyExists(String userName, String propertyName)
			throws AllocationException, ServerNotAvailableException;
}
