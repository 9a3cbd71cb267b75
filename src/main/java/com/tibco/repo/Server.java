/*
 * Declares the repository operations a client calls on a server instance. These cover client
 * registration and security checks; reserving, locking and fetching nodes by int id or GlobalName;
 * commit and rollback; global substitution variables; ACL and rule handling; and timeout, retry
 * and monitor settings. getClientId returns a String and getAuthenticationStatement returns an
 * Object, the same types that most other methods take as their clientId and authentication
 * parameters. fetchSkeleton and rollback both return SkeletonInfo, so a caller can rebuild its
 * nodes, commit number and variables from either call.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityException;

import java.util.List;

public interface Server {

	/**
	 * The security context and the instance owner each have a getter and setter pair, and the
	 * context is typed only as Object.
	 */
	Object getSecurityContext();
	void setSecurityContext(Object context);
	
	String getInstanceOwner();
	void setInstanceOwner(String owner);
	
	void forceInstanceLock() throws RepoException;

	int addClient(CommitListener lsnr);

	void removeClient(CommitListener lsnr);

	String getClientId(String userName, int clientType) throws RepoException;

	boolean checkRootSecurity(String clientId, Object authentication) throws RepoException,	RepoSecurityException;

	boolean isAuthorized(String clientId, Object authentication) throws RepoException, RepoSecurityException;

	void dropClientId(String clientId, int clienttype);

	void clientHeartbeat(String clientId);

	SkeletonInfo fetchSkeleton() throws RepoException;

	/**
	 * Returns the commit count as a plain int, while fetchSkeleton bundles a commit number
	 * together with the nodes.
	 */
	int getCommitCnt() throws RepoException;
	
	/**
	 * Looks up a node by its name and returns the node found.
	 */
	Node checkExists(String name, String clientId) throws RepoException;;

	/**
	 * reserveDir and reserveObj take one parent id with arrays of names and permission infos,
	 * while reserveObjs and reserveDirs take full GlobalNames and no permissions.
	 */
	Node[] reserveDir(int parentId, String[] name, PermissionInfo[] info, String clientId,
			Object authenticationStatement) throws RepoException;

	Node[] reserveObj(int parentId, String[] names, PermissionInfo[] infos, String clientId,
			Object authenticationStatement) throws RepoException;

	Node[] reserveObjs(GlobalName[] names, String clientId, Object context) throws RepoException;

	Node[] reserveDirs(GlobalName[] names, String clientId, Object context)	throws RepoException;

	/**
	 * unlockNodes returns a Node array and takes an extra commitPersume flag, while lockNodes
	 * returns nothing.
	 */
	Node[] unlockNodes(int[] ids, String clientId, Object context, boolean commitPersume) throws RepoException;

	void lockNodes(int[] ids, String clientId, Object context) throws RepoException;

	/**
	 * Declares NodeLockedException alongside RepoException, so callers can handle a held variable
	 * lock apart from other failures.
	 */
	void lockGlobalVar(String name, Object authenticationStatement, String clientId)
			throws NodeLockedException, RepoException;

	/**
	 * Locks one id and returns a Node array; all, leaveAsChildren and clean are separate flags.
	 */
	Node[] lockNode(int id, boolean all, String clientId, Object context, boolean leaveAsChildren, boolean clean)throws RepoException;

	int[] fetchRefIds(int[] nodeIds, boolean includingParents, boolean uncheckedSecurity)throws RepoException;

	/**
	 * Overloaded by the GlobalName version below: this one selects nodes by int id and can add
	 * parents but not children.
	 */
	Node[] fetchNodes(int[] nodeIds, boolean fetchParent, Object context)throws RepoException;

	Node[] getReferencingNodes(GlobalName name, Object context) throws RepoException;

	Node[] fetchNodes(GlobalName[] name, boolean includeChildren, boolean includeParent, Object context)throws RepoException;

	Node fetchNode(GlobalName name, boolean includeChildren, Object context) throws RepoException;

	/**
	 * Two overloads: one selects by GlobalName with a parentDepth argument, and the other selects
	 * by int id with no depth argument.
	 */
	Node[] fetchNodeAndParents(GlobalName name, int parentDepth, Object authenticationStatement) throws RepoException;
	
	Node[] fetchNodeAndParents(int id, Object authenticationStatement) throws RepoException;

	GlobalName[] fetchNodeNames(int[] nodeIds, Object authenticationStatement) 	throws RepoException;

	Node[] fetchMissingParents(int[] knownParentIds, int[] neededParentIds,	Object authenticationStatement) throws RepoException;

	/**
	 * Returns a raw List, so callers must cast its elements, whereas the other fetch methods
	 * return typed Node arrays.
	 */
	List fetchMissingChildren(int parentId, int[] knownChildIds, boolean uncheckedSecurity, Object authenticationStatement) throws RepoException;

	CommitInfo commit(CommitData data, boolean modPermsOnlyOk, Object authenticationStatement) throws RepoException;

	SkeletonInfo rollback(String clientId, Object response) 	throws RepoException;

	void reload() throws RepoException;

	String getInstanceName();

	void setInstanceName(String instanceName);

	void setOpWaitCallback(RepoOpWaitCb wcb);

	void setOperationTimeout(int timeout);
	
	/**
	 * Timeout and retry count are plain ints with matching setters, and no unit is declared here.
	 */
	int getOperationTimeout();

	void setNumberOfOperationRetries(int retries);
	
	int getNumberOfOperationRetries();

	InstanceInfo getInstanceInfo();

	void destroy();

	/**
	 * Returns full GlobalVar objects for a client id, whereas getAllGlobalVars returns only a
	 * String array for a username.
	 */
	GlobalVar[] getAllGlobalVarVals(String clientId) throws RepoException;

	String[] getAllGlobalVars(String username) throws RepoException;

	String getGlobalVar(String name, String owner) throws RepoException;

	void removeGlobalVar(String name, Object context, String owner) throws NodeLockedException, OperationFailedException, RepoException;

	void setGlobalVar(String name, String value, Object context, String owner) throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException;

	String[] getAllResources(String resourceType, Object authenticationStatement) throws RepoException;
	
	String[] getAllUsers(String owner, Object authenticationStatement) throws RepoException;

	PermissionInfo[] getACL(int id, String owner, Object authenticationStatement)	throws RepoException;

	PermissionInfo[] getAllACL(String owner, Object authenticationStatement, boolean ordered) throws RepoException;

	/**
	 * lockRule takes a shareable flag that reserveRule lacks, and both address a rule by an int
	 * level and a String.
	 */
	void lockRule(int level, String rule, String owner, Object authenticationStatement, boolean shareable)throws RepoException;

	void reserveRule(int level, String rule, String owner, Object authenticationStatement)throws RepoException;

	String[] fetchIndividualNodeNames(int[] nodeIds, Object authenticationStatement)throws RepoException;
	
	/**
	 * startMonitor takes a Monitor but getMonitor returns a RepoPerformanceMonitor, so the two
	 * types differ.
	 */
	void startMonitor(Monitor mon);
	
	void stopMonitor();
	
	RepoPerformanceMonitor getMonitor();

	/**
	 * Builds the Object that the authenticationStatement and context parameters of other methods
	 * accept, and reports failure as RepoException.
	 */
	Object getAuthenticationStatement(String username, String password)	throws RepoException;

	/**
	 * just returns the lock info of specified node. don't lock it.
	 * @param fullyQualifiedName
	 */
	Node fetchNodeLocker(GlobalName fullyQualifiedName, Object authenticationStatement) throws RepoException;
}
