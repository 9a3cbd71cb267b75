/*
 * Declares management operations run against named security policy instances: creating, renaming
 * and deleting instances, and reading or changing the ACLs, resources, users and user directories
 * inside one. Each operation returns an int status code, and those that produce data also take a
 * Callback that receives the results. Most operations come in overload families. The shorter forms
 * are convenience wrappers that fill in a null Callback, a false hierarchical flag or a false
 * viewHidden flag, and ManagementPriv implements several of them that way. The hierarchical
 * setting is separate state, written by setHierarchical and read by getHierarchical.
 */
package com.tibco.security;

import java.util.Vector;

/**
 * Operations inside one instance take its name as sname, and getHTTPSessionVars is the only
 * operation that takes no instance name. ACL calls identify their target by a Resource object,
 * while delete and rename identify it by a resource name string.
 */
public interface Management {
    /**
     * set the state enabling or disabling hierarchical traversal
     */
    void setHierarchical(boolean v);

	   /**
	    * @return true iff hierarchical traversal is enabled
	    */
	boolean getHierarchical(); 
	
	/**
	 * initialize a named Security Policy Instance.
	 * @param name name of the new policy instance
	 * @param rootCertFileList comma-separated list of root cert files
	 * @param flags behavior flags
	 * @return a status code
	 */
	int initSecurityPolicyInstance(String name, String rootCertFileList, int flags);
	
	/**
	 * removes the specified Security Policy Instance.
	 * @param name name of the policy instance to delete
	 * @return a status code
	 */
	int deleteSecurityPolicyInstance(String name);
	
	/**
	 * renames the specified Security Policy Instance
	 * @param oldName name of the policy instance to rename
	 * @param newName new Policy Instance name
	 * @return a status code
	 */
	int renameSecurityPolicyInstance(String oldName, String newName);

	
	/**
	 * @param sname name of the instance to work on
	 * @param resource the resource
	 * @param acl the ACL entries to add.
	 * @param cb instance of Callback where result information can be written
	 * @return a status code
	 */
	int setACL(String sname, Resource resource, Vector acl, Callback cb);
	
	/** convenience wrapper for setACL */
	int setACL(String sname, Resource resource, Vector acl);

	/**
	 * make the ACL for the resource the same as the ACL for its parent.
	 * @param sname name of the instance to work on
	 * @param resource the resource
	 * @param cb instance of Callback where result information can be written
	 *
	 * @return a status code
	 */
	int setACLFromParent(String sname, Resource resource, Callback cb);
	
	/** convenience wrapper for setACLFromParent */
	int setACLFromParent(String sname, Resource resource);
	
	/**
	 * fetches the ACL of the resource.
	 * @param sname name of the instance to work on
	 * @param resource the resource
	 * @param viewHidden whether hidden entries are included
	 * @param cb instance of Callback where result information can be written
	 * @return a status code
	 */
	int getACL(String sname, Resource resource, boolean viewHidden, Callback cb);

	/** wrapper for getACL when "viewHidden" is unused */
	int getACL(String sname, Resource resource, Callback cb);

	/** delete the specified resource. */
	int deleteResource(String sname, String name);

	/** delete the specified resource and, optionally, the hierarchical membership */
	int deleteResource(String sname, String name, boolean hierarchical);

	/** 
	 * delete the specified resource and, optionally the hierarchical membership, placing
	 * result information into the callback object.
	 * @param sname name of the instance to work on
	 * @param resName resource name
	 * @param hierarchical whether hierarchical children are included
	 * @param cb callback object for results
	 * @return a status code
	 */
	int deleteResource(String sname, String resName, boolean hierarchical, Callback cb);

	/** rename the specified resource. */
	int renameResource(String sname, String oldName, String newName);
	
	/** rename the specified resource and, optionally the hierarchical membership */
	int renameResource(String sname, String oldName, String newName, boolean hierarchical);
	
	/** rename the specified resource and, optionally the hierarchical membership, placing
	 * result information into the callback object.
	 * @param sname name of the instance to work on
	 * @param oldName resource name
	 * @param newName new resource name
	 * @param hierarchical whether hierarchical children are included
	 * @param cb callback object for results
	 * @return a status code
	 */
	int renameResource(String sname, String oldName, String newName, boolean hierarchical, Callback cb);
	
	/**
	 * fetch all resources in the named instance.
	 * @param sname name of the instance to work on
	 * @param cb the callback for results
	 * @return a status code
	 */
	int getAllResources(String sname, Callback cb);
	
	/**
	 * fetch all users.
	 * @param sname name of the instance to work on
	 * @param cb callback object for getting results
	 * @return a status code
	 */
	int getAllUsers(String sname, Callback cb);
	
	/**
	 * fetch the userdirs.
	 * @param sname name of the instance to work on
	 * @param cb callback object for getting results
	 * @return a status code
	 */
	int getAllUserDirs(String sname, Callback cb);
	
	/**
	 * fetch the declared HTTP Session Variables
	 * @param cb the output Callback
	 * @return a status code
	 */
	int getHTTPSessionVars(Callback cb);
}
